package com.privavik.pulse2.client.properties;

import com.privavik.pulse2.model.properties.RealmScope;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ServiceLoader;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

/**
 * Starts the bundle in an embedded Equinox framework and prints, for a realm
 * id and property keys given as arguments, each key's value in that realm.
 */
public class PropertyServicesExample {

    private static Framework framework;

    /**
     * Starts the framework once, with the platform bundles, the offline
     * properties bundle and this bundle, which the framework starts.
     * 
     * @param nl the language of the platform (<code>osgi.nl</code>)
     */
    public static synchronized Framework launch(String nl) throws Exception {
        // There is one framework per JVM, so the nl of the first call stays for all later calls.
        if (framework != null)
            return framework;
        Map<String, String> config = new HashMap<String, String>();
        // Boot delegation of every package, with the framework's loader as parent, makes bundles
        // and the tests share the classpath classes, including the static state of
        // PropertyServices.
        config.put("org.osgi.framework.bootdelegation", "*");
        config.put("org.osgi.framework.bundle.parent", "framework");
        // A new storage directory keeps bundles installed by an earlier run from being reused.
        config.put("org.osgi.framework.storage", Files.createTempDirectory("pulse2-osgi").toString());
        config.put("osgi.nl", nl);
        // This takes the first FrameworkFactory on the classpath and throws NoSuchElementException
        // when there is none.
        framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(config);
        framework.start();
        BundleContext context = framework.getBundleContext();
        // target/platform must exist. Otherwise listFiles() gives null and the loop throws.
        for (File jar : new File("target/platform").listFiles())
            context.installBundle(jar.toURI().toString());
        // Of the platform bundles, only org.eclipse.core.runtime is started.
        for (Bundle bundle : context.getBundles())
            if ("org.eclipse.core.runtime".equals(bundle.getSymbolicName()))
                bundle.start();
        // With "reference:", a bundle is used in place from its directory. The offline bundle is
        // only installed, while this bundle is started last.
        context.installBundle("reference:" + new File("com.privavik.pulse2.common.properties.offline").toURI());
        context.installBundle("reference:" + new File("target/classes").toURI()).start();
        return framework;
    }

    public static void main(String[] args) throws Exception {
        try {
            launch(Locale.getDefault().toString());
            // args[0] is the realm id, and every further argument is a key.
            RealmScope scope = new RealmScope(Long.parseLong(args[0]));
            for (int i = 1; i < args.length; i++)
                System.out.println(args[i] + " = " + PropertyServices.getPropertyValueAsString(args[i], scope));
        } finally {
            framework.stop();
        }
    }
}

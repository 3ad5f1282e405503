package com.privavik.pulse2.client.properties.internal;

import com.privavik.pulse2.client.properties.PropertyServices;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * The activator of the property bundle.
 */
public class Activator implements BundleActivator {

    private static Activator plugin;

    private BundleContext context;

    public void start(BundleContext context) throws Exception {
        this.context = context;
        plugin = this;
        // loading PropertyServices registers its delegate
        PropertyServices.getLanguage();
    }

    public void stop(BundleContext context) throws Exception {
        plugin = null;
        this.context = null;
    }

    /**
     * @return the started activator, or <code>null</code>
     */
    public static Activator getDefault() {
        return plugin;
    }

    /**
     * @return the installed bundle with the given symbolic name and the
     *         highest version, or <code>null</code> when there is none
     */
    public Bundle getLatestBundle(String symbolicName) {
        Bundle latest = null;
        for (Bundle bundle : context.getBundles())
            if (symbolicName.equals(bundle.getSymbolicName())
                    && (latest == null || bundle.getVersion().compareTo(latest.getVersion()) > 0))
                latest = bundle;
        return latest;
    }
}

/*
 * Checks property reads that need no server. Before each test, LaunchedTest has started the
 * framework with language de_DE, debug output and the test properties and overrides files, pointed
 * user.home at a new temporary directory and cleared the server URL. The values come from
 * translated keys, the overrides file, client properties, a DeploymentDefaults file in the home
 * directory and the highest installed offline bundle. Tests that change the language, an installed
 * bundle, System.out or the delegate's scope reset it in a finally block, so that later tests read
 * the launched defaults.
 */
package com.privavik.pulse2.client.properties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.privavik.pulse2.client.common.DelegatingPropertyService;
import com.privavik.pulse2.client.common.PulseClientProperties;
import com.privavik.pulse2.model.properties.RealmScope;
import com.privavik.pulse2.model.properties.SystemOverrideScope;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Locale;

import org.junit.Test;
import org.osgi.framework.Bundle;

/**
 * The jobs that need no server: values from host level, overrides and the
 * offline bundle.
 */
public class PropertyServicesTest extends LaunchedTest {

    /**
     * Realm 1 has no server copy here, because the server URL is cleared; its debug form REALM[1]
     * is what the debug output test looks for.
     */
    private final RealmScope realm = new RealmScope(1);

    @Test
    public void localizedKeysFallBackFromLanguageToPlainKey() {
        // The locale comes from the osgi.nl value de_DE given at launch, and the mixed-case key
        // shows that lookups ignore key case.
        assertEquals(new Locale("de", "DE"), PropertyServices.getDefinedLocale());
        assertEquals("Willkommen bei Pulse", PropertyServices.getStringProperty("Welcome.Message", realm, null));
        try {
            // The upper-case language DE still finds the German text, while with fr the test
            // expects the read to fall back to the plain key's English value.
            PropertyServices.setLanguage("DE");
            assertEquals("Willkommen bei Pulse", PropertyServices.getStringProperty("welcome.message", realm, null));
            PropertyServices.setLanguage("fr");
            assertEquals("Welcome to Pulse", PropertyServices.getStringProperty("welcome.message", realm, null));
        } finally {
            // Restored so that later tests, such as the delegate test expecting German text, still
            // run in de_DE.
            PropertyServices.setLanguage("de_DE");
        }
    }

    @Test
    public void overridesWinOverEveryOtherValue() {
        // The overrides file wins over every other level, so the realm read gets 15.
        assertEquals(Integer.valueOf(15), PropertyServices.getIntegerProperty("update.interval", realm, null));
        // PropertyOverrides lower-cases its keys, so the mixed-case key finds the same override,
        // here returned as text.
        assertEquals("15", PropertyServices.getPropertyValueAsString("Update.Interval", realm));
    }

    @Test
    public void hostLevelValuesFollowClientPropertiesAndDeploymentDefaults() throws Exception {
        assertEquals("Pulse", PropertyServices.getStringProperty("product.name", realm, null));
        assertEquals("Pulse Test Client", PropertyServices.getStringProperty("client.name", realm, null));
        // A client property set at run time is visible to the very next read, and clearing it
        // makes the read fall back to the null default.
        PulseClientProperties.setProperty("client.port", "8080");
        assertEquals(Integer.valueOf(8080), PropertyServices.getIntegerProperty("client.port", realm, null));
        PulseClientProperties.clearProperty("client.port");
        assertNull(PropertyServices.getIntegerProperty("client.port", realm, null));

        // The file goes into this test's fresh home directory, and the new value is only expected
        // after enableServerAccess runs again.
        File defaults = new File(System.getProperty("user.home"), "DeploymentDefaults");
        Files.writeString(defaults.toPath(), "product.name=Acme Pulse\n");
        try {
            PropertyServices.enableServerAccess();
            assertEquals("Acme Pulse", PropertyServices.getStringProperty("product.name", realm, null));
            // base.dir is defined neither in the file nor elsewhere for this realm, so the null
            // default comes back.
            assertNull(PropertyServices.getStringProperty("base.dir", realm, null));
        } finally {
            // Removed even when an assertion fails, although LaunchedTest also gives the next test
            // a new home.
            defaults.delete();
        }
    }

    @Test
    public void highestOfflineBundleVersionGivesTheDefaults() throws Exception {
        assertEquals(Boolean.TRUE, PropertyServices.getBooleanProperty("offline.enabled", realm, null));
        // launch returns the framework that is already running, so the second offline bundle is
        // installed next to the first one.
        Bundle second = PropertyServicesExample.launch("de_DE").getBundleContext()
                .installBundle("reference:" + new File("src/test/resources/offline-2").toURI());
        try {
            // After the caches are emptied, the defaults are read from the bundle with the highest
            // version, which is offline-2, so the value turns false.
            PropertyServices.enableServerAccess();
            assertEquals(Boolean.FALSE, PropertyServices.getBooleanProperty("offline.enabled", realm, null));
        } finally {
            // Uninstalled so that the other tests see the original offline value of true again.
            second.uninstall();
        }
    }

    @Test
    public void delegateReadsThroughPropertyServices() {
        // The delegate was registered when the bundle started, since loading PropertyServices
        // registers it.
        DelegatingPropertyService delegate = DelegatingPropertyService.getInstance();
        assertEquals("Pulse", delegate.getStringProperty("product.name", (String)null));
        try {
            // The reads without a scope use the scope set here, so the offline default for realm 1
            // is returned.
            delegate.setScope(realm);
            assertEquals(Boolean.TRUE, delegate.getBooleanProperty("offline.enabled", (Boolean)null));
        } finally {
            delegate.setScope(new SystemOverrideScope());
        }
        // The overloads that take a scope ignore the set scope and still see the override and the
        // German translation.
        assertEquals(Integer.valueOf(15), delegate.getIntegerProperty("update.interval", realm, null));
        assertEquals("Willkommen bei Pulse", delegate.getStringProperty("welcome.message", new SystemOverrideScope(), null));
    }

    @Test
    public void debugOutputNamesEachAccess() {
        // The debug output is printed to System.out, so it is captured here and System.out is put
        // back in the finally block.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed));
        try {
            PropertyServices.getStringProperty("Product.Name", realm, null);
        } finally {
            System.setOut(out);
        }
        // The printed line holds the lower-cased key and the scope's debug form, made from its
        // type and ids.
        assertTrue(printed.toString().contains(" : product.name : REALM[1]"));
    }

    @Test
    public void loadPropertiesForScopeFailsWithNeitherServerNorDiskCopy() {
        // Realm 99 has no server URL and, in a new home, no disk copy, so loading it reports
        // false.
        assertFalse(PropertyServices.loadPropertiesForScope(new RealmScope(99)));
    }
}

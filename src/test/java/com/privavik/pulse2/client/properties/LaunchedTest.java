package com.privavik.pulse2.client.properties;

import java.nio.file.Files;

import org.junit.Before;
import org.junit.BeforeClass;

/**
 * Runs its tests in the launched framework, with the test client properties
 * and overrides, language de_DE, debug output, and for each test a new home
 * directory and an empty memory cache.
 */
public abstract class LaunchedTest {

    @BeforeClass
    public static void launch() throws Exception {
        // These are set before launching. The framework starts only once per JVM, so later test
        // classes reuse the first launch and its settings.
        System.setProperty("com.privavik.pulse.client.properties", "src/test/resources/client.properties");
        System.setProperty("com.privavik.pulse.client.overrides", "src/test/resources/overrides.properties");
        System.setProperty("com.privavik.pulse.client.debug.properties", "true");
        PropertyServicesExample.launch("de_DE");
    }

    @Before
    public void emptyCaches() throws Exception {
        // Each test gets a new home, so no disk cache carries over. JUnit runs this before a
        // subclass's @Before, so ServerPropertiesTest sets the server URL again after it is
        // cleared here.
        System.setProperty("user.home", Files.createTempDirectory("pulse2-home").toString());
        System.clearProperty("maynstall.server.url");
        PropertyServices.enableServerAccess();
    }
}

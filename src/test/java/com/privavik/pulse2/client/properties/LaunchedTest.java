package com.privavik.pulse2.client.properties;

import java.nio.file.Files;

import org.junit.Before;
import org.junit.BeforeClass;

/**
 * Runs its tests in the launched framework, with the test client properties
 * and overrides, a new home directory and language de_DE.
 */
public abstract class LaunchedTest {

    @BeforeClass
    public static void launch() throws Exception {
        if (System.getProperty("com.privavik.pulse.client.properties") == null) {
            System.setProperty("com.privavik.pulse.client.properties", "src/test/resources/client.properties");
            System.setProperty("com.privavik.pulse.client.overrides", "src/test/resources/overrides.properties");
            System.setProperty("user.home", Files.createTempDirectory("pulse2-home").toString());
        }
        PropertyServicesExample.launch("de_DE");
    }

    @Before
    public void emptyMemoryCache() {
        System.clearProperty("maynstall.server.url");
        PropertyServices.enableServerAccess();
    }
}

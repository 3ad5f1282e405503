package com.privavik.pulse2.client.common;

import java.util.Properties;

/**
 * The property overrides of this host, which win over every other value:
 * read once from the file that the system property
 * <code>com.privavik.pulse.client.overrides</code> names, keys lower-cased.
 */
public class PropertyOverrides {

    private static Properties instance;

    public static synchronized Properties getInstance() {
        if (instance == null) {
            instance = new Properties();
            Properties read = PulseClientProperties.load("com.privavik.pulse.client.overrides");
            for (String key : read.stringPropertyNames())
                instance.setProperty(key.toLowerCase(), read.getProperty(key));
        }
        return instance;
    }
}

package com.privavik.pulse2.client.common;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The client properties of this host, read once from the file that the
 * system property <code>com.privavik.pulse.client.properties</code> names.
 */
public class PulseClientProperties {

    private static final Properties properties = load("com.privavik.pulse.client.properties");

    private static final List<IPulseClientPropertyListener> listeners = new CopyOnWriteArrayList<IPulseClientPropertyListener>();

    /**
     * @return the properties of the file that the given system property
     *         names; empty when it names none or can't be read
     */
    static Properties load(String systemProperty) {
        Properties props = new Properties();
        String fileName = System.getProperty(systemProperty);
        if (fileName != null) {
            try (InputStream in = new FileInputStream(fileName)) {
                props.load(in);
            } catch (IOException e) {
                Logger.getLogger(PulseClientProperties.class.getName()).log(Level.WARNING, "Could not read " + fileName, e);
            }
        }
        return props;
    }

    public static void addListener(IPulseClientPropertyListener listener) {
        listeners.add(listener);
    }

    public static void setProperty(String name, String value) {
        properties.setProperty(name, value);
        for (IPulseClientPropertyListener listener : listeners)
            listener.propertySet(name, value);
    }

    public static void clearProperty(String name) {
        properties.remove(name);
        for (IPulseClientPropertyListener listener : listeners)
            listener.propertyCleared(name);
    }

    /**
     * @return a copy of the client properties
     */
    public static Properties toReadOnlyProperties() {
        Properties copy = new Properties();
        copy.putAll(properties);
        return copy;
    }

    public static Set<String> findLocalizableKeys() {
        return findList("localizable.keys");
    }

    public static Set<String> findLocalizablePrefixes() {
        return findList("localizable.prefixes");
    }

    /**
     * @return the lower-cased, comma-separated entries of the given property
     */
    private static Set<String> findList(String name) {
        Set<String> entries = new LinkedHashSet<String>();
        for (String entry : properties.getProperty(name, "").split(","))
            if (entry.trim().length() > 0)
                entries.add(entry.trim().toLowerCase());
        return entries;
    }
}

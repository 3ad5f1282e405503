/*
 * Saves and loads the server-sent properties of each scope as one serialized CachedProperties
 * object per file in the client's cache directory under the user's home. getFile derives the file
 * name from the scope's toString, so scopes that print the same share a file. Reads and writes
 * synchronize on the one shared default instance. Failures are logged, and then a read returns
 * null or a write is skipped.
 */
package com.privavik.pulse2.client.properties;

import com.privavik.pulse2.model.properties.PropertyScope;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The disk cache of the properties that the server sent, one file per scope
 * under <code>&lt;user.home&gt;/.pulse2</code>, for offline use.
 */
public class PropertyCache {

    private static final PropertyCache DEFAULT = new PropertyCache();

    public static PropertyCache getDefault() {
        return DEFAULT;
    }

    /**
     * @return the directory of the client's caches
     */
    static File getDirectory() {
        return new File(System.getProperty("user.home"), ".pulse2");
    }

    private File getFile(PropertyScope scope) {
        // Every character other than word characters, dots and hyphens becomes an underscore; for
        // example USER[42] gives properties-USER_42_.ser.
        return new File(getDirectory(), "properties-" + scope.toString().replaceAll("[^\\w.-]", "_") + ".ser");
    }

    /**
     * @return the properties kept for the given scope, or <code>null</code>
     *         when there are none
     */
    public synchronized CachedProperties readProperties(PropertyScope scope) {
        File file = getFile(scope);
        if (!file.isFile())
            return null;
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            return (CachedProperties)in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            getLogger().log(Level.WARNING, "Could not read the cached properties of " + scope, e);
            return null;
        }
    }

    public synchronized void writeProperties(PropertyScope scope, Map<String, Property<?>> properties, long lastUpdatedOn) {
        File file = getFile(scope);
        // Creates the cache directory on the first write. Its result is ignored, so a failure here
        // surfaces only as the logged write error below.
        file.getParentFile().mkdirs();
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(new CachedProperties(properties, lastUpdatedOn));
        } catch (IOException e) {
            getLogger().log(Level.WARNING, "Could not cache the properties of " + scope, e);
        }
    }

    private static Logger getLogger() {
        return Logger.getLogger(PropertyCache.class.getName());
    }
}

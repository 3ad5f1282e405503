package com.privavik.pulse2.client.properties;

import com.privavik.pulse2.model.properties.PropertyScope;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The disk cache of the images of image properties, each fetched once from
 * its URL into <code>&lt;user.home&gt;/.pulse2/images</code>.
 */
public class BinaryCache {

    /**
     * The URL is URL-encoded into one flat file name, so the same URL always maps to the same file
     * and any slashes in it make no subfolders.
     */
    private static File getFile(String url) {
        return new File(new File(PropertyCache.getDirectory(), "images"), URLEncoder.encode(url, StandardCharsets.UTF_8));
    }

    /**
     * @return the bytes of the image at the given URL, or <code>null</code>
     *         when it can't be had
     */
    public static synchronized byte[] get(String url) {
        File file = getFile(url);
        try {
            if (!file.isFile()) {
                file.getParentFile().mkdirs();
                // The download goes to a .part file and is moved into place only when complete, so
                // an interrupted download never leaves a file that isFile() would take as cached.
                File part = new File(file.getPath() + ".part");
                URLConnection connection = new URL(url).openConnection();
                try (InputStream in = connection.getInputStream()) {
                    // getContentLengthLong() is -1 when the length is unknown, and then this check
                    // never fails. A body shorter than the announced length throws, and the .part
                    // file is overwritten on the next try.
                    if (Files.copy(in, part.toPath(), StandardCopyOption.REPLACE_EXISTING) < connection.getContentLengthLong())
                        throw new IOException("The download of " + url + " ended early");
                }
                Files.move(part.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            return Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            // Every failure, including a short download, is only logged and gives null.
            Logger.getLogger(BinaryCache.class.getName()).log(Level.WARNING, "Could not cache the image " + url, e);
            return null;
        }
    }

    /**
     * Fetches the image of every image property among the given ones.
     */
    public static void preCache(Collection<Property<?>> properties) {
        for (Property<?> property : properties)
            if (property instanceof BinaryProperty)
                get(((BinaryProperty)property).getValue());
    }

    /**
     * @return the URL of the cached copy of the given image property, or
     *         <code>null</code> when the key is not an image property
     */
    public static URL getURL(String key, PropertyScope scope) {
        Property<?> property = PropertyServices.getProperty(key, scope);
        if (!(property instanceof BinaryProperty))
            return null;
        String url = ((BinaryProperty)property).getValue();
        try {
            // get() runs first, so a URL is handed out only once the file exists. toURL() can
            // throw a MalformedURLException, which is an IOException.
            return get(url) == null ? null : getFile(url).toURI().toURL();
        } catch (IOException e) {
            return null;
        }
    }
}

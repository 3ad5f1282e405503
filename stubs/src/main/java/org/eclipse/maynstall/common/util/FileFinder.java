/*
 * Stand-in for the Maynstall client code's file lookup, written from the
 * calls that the property bundle makes; not the Maynstall original.
 */
package org.eclipse.maynstall.common.util;

import java.io.File;

/**
 * Finds the client's configuration files.
 */
public class FileFinder {

    /**
     * @return the file of the given name in the working directory, else in
     *         the user's home, or <code>null</code> when there is none
     */
    public static File find(String name) {
        for (String dir : new String[] { System.getProperty("user.dir"), System.getProperty("user.home") }) {
            File file = new File(dir, name);
            if (file.isFile())
                return file;
        }
        return null;
    }
}

/*
 * Stand-in for the Maynstall client code's deployment defaults, written from
 * the calls that the property bundle makes; not the Maynstall original.
 */
package org.eclipse.maynstall.common.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * The defaults that a deployment ships in its <code>DeploymentDefaults</code>
 * file.
 */
public class DeploymentDefaults {

    /**
     * @return the properties of the DeploymentDefaults file; empty when there
     *         is none
     */
    public static Properties getDeploymentDefaults() {
        Properties defaults = new Properties();
        File file = FileFinder.find("DeploymentDefaults");
        if (file != null) {
            try (InputStream in = new FileInputStream(file)) {
                defaults.load(in);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return defaults;
    }
}

/*
 * Shares one translations bundle through a static instance; setBundle must run before getString,
 * which reads that bundle directly.
 */
package resources;

import java.util.ResourceBundle;

/**
 * Holds the translations bundle that the application loaded at start
 */
public class ResourceStrings {

    private static final ResourceStrings instance = new ResourceStrings();

    private ResourceBundle bundle;

    /**
     * Returns the shared instance.
     */
    public static ResourceStrings getInstance() {
        return instance;
    }

    /**
     * Sets the bundle that getString reads.
     */
    public void setBundle(ResourceBundle bundle) {
        this.bundle = bundle;
    }

    /**
     * Returns the translation of key in the bundle set.
     */
    public static String getString(String key) {
        // Before setBundle the bundle is null; a key the bundle lacks makes ResourceBundle throw
        // MissingResourceException.
        return instance.bundle.getString(key);
    }

}

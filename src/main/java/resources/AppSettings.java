/*
 * Keeps key and value preferences in a properties file under the user's home folder. A single,
 * lazily created instance loads the file once. Each setter updates the Properties in memory and
 * then rewrites the whole file, so reads never touch the disk after the first load. The language
 * getter adds a computed default on top of the stored value.
 */
package resources;

import app.data.AppLogger;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Locale;
import java.util.Properties;

/**
 * The application's settings, kept in a properties file in a folder of the user's home
 */
public class AppSettings {

    /** The languages the application is translated to */
    public static final String[] LANGUAGES = {"en", "fr"};

    /**
     * Properties key under which the language code is stored.
     */
    private static final String PREF_LANGUAGE = "kPrefLanguage";

    private static AppSettings instance;

    /**
     * user.home is read when the instance is built, so changing that property only counts before
     * the first getInstance call.
     */
    private final Path settingsFile = Paths.get(System.getProperty("user.home"), ".nfctools-kbc", "settings.properties");
    private final Properties properties = new Properties();
    private boolean ready = false;

    private AppSettings() {
        try {
            // A missing file leaves the properties empty and still sets ready; only a read failure
            // leaves ready false.
            if (Files.exists(settingsFile)) {
                try (Reader reader = Files.newBufferedReader(settingsFile)) {
                    properties.load(reader);
                }
            }
            ready = true;
        } catch (IOException e) {
            AppLogger.log(e);
        }
    }

    /**
     * Returns the settings, loaded from their file on the first call.
     */
    public static synchronized AppSettings getInstance() {
        // synchronized, so concurrent first calls build only one instance.
        if (instance == null) {
            instance = new AppSettings();
        }
        return instance;
    }

    /**
     * Answers whether the settings are loaded.
     */
    public boolean isReady() {
        return ready;
    }

    /**
     * Returns the saved language code, by default the system language when it is offered, else "en".
     */
    public String getLanguage() {
        String language = getPreference(PREF_LANGUAGE);
        if (language == null) {
            // A system code that is not in LANGUAGES falls back to "en". This default is only
            // computed, never stored.
            language = Locale.getDefault().getLanguage();
            if (!Arrays.asList(LANGUAGES).contains(language)) {
                language = "en";
            }
        }
        return language;
    }

    /**
     * Saves the language code.
     */
    public void setLanguage(String language) {
        setPreference(PREF_LANGUAGE, language);
    }

    /**
     * Returns the saved value of key, null when unset.
     */
    public String getPreference(String key) {
        return properties.getProperty(key);
    }

    /**
     * Saves the value of key at once.
     */
    public void setPreference(String key, String value) {
        properties.setProperty(key, value);
        try {
            // Creates the folder on the first save. On an I/O failure the error is logged and the
            // value stays set in memory only.
            Files.createDirectories(settingsFile.getParent());
            try (Writer writer = Files.newBufferedWriter(settingsFile)) {
                properties.store(writer, null);
            }
        } catch (IOException e) {
            AppLogger.log(e);
        }
    }

}

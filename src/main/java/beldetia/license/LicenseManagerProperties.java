/*
 * Keeps the license key and the license server URL in memory, loaded once at class initialisation
 * from a properties file in the user's home folder. Setters change only the in-memory values;
 * nothing reaches disk until save, which rewrites the whole file. A missing or unreadable file
 * leaves the properties empty, so the key reads as empty and the server as the built-in default.
 */
package beldetia.license;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The license server settings, kept in {@code <user.home>/.beldetia/licensemanager.properties}.
 */
public final class LicenseManagerProperties {

    private static final Logger LOGGER = Logger.getLogger("cxl.license.properties");
    private static final String LICENSE_KEY = "licenseKey";
    private static final String SERVER = "server";
    private static final String DEFAULT_SERVER = "https://license.examplesoft.example";
    private static final LicenseManagerProperties INSTANCE = new LicenseManagerProperties();

    /**
     * Resolved once from user.home at class initialisation; later changes to that system property
     * are not seen.
     */
    private final Path file = Path.of(System.getProperty("user.home"), ".beldetia", "licensemanager.properties");
    private final Properties properties = new Properties();

    private LicenseManagerProperties() {
        try (Reader in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            properties.load(in);
        } catch (NoSuchFileException e) {
            // A missing file is the normal first-run case, so it is logged only at FINE.
            LOGGER.fine(() -> "No settings file yet: " + file);
        } catch (IOException e) {
            // Other read errors are logged but not rethrown, and the program goes on with
            // defaults.
            LOGGER.log(Level.WARNING, e, () -> "Cannot read settings file " + file);
        }
    }

    /**
     * @return the only instance.
     */
    public static LicenseManagerProperties getInstance() {
        return INSTANCE;
    }

    /** @return the license key, "" when unset. */
    public String getLicenseKey() {
        return properties.getProperty(LICENSE_KEY, "");
    }

    /** @param licenseKey the license key. */
    public void setLicenseKey(String licenseKey) {
        properties.setProperty(LICENSE_KEY, licenseKey);
    }

    /** @return the license server URL. */
    public String getServer() {
        return properties.getProperty(SERVER, DEFAULT_SERVER);
    }

    /** @param server the license server URL. */
    public void setServer(String server) {
        properties.setProperty(SERVER, server);
    }

    /**
     * Writes the settings file, creating its folder when needed.
     *
     * @throws IOException when the file cannot be written.
     */
    public void save() throws IOException {
        // The folder must exist first, because the writer fails when the parent folder is missing.
        Files.createDirectories(file.getParent());
        try (Writer out = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
            // Writes every key, whether set or loaded, and replaces the previous file content.
            properties.store(out, "License manager settings");
        }
    }
}

/*
 * Parses license files into License objects and caches the licenses of the license folder in the
 * shared instance. readLicensesFromFile turns one file into licenses or fails for the whole file.
 * getInstalledLicenses runs it over every license file in the folder the first time it is asked
 * after clear, skips files that fail and records those that parsed. The path getters and the
 * expiry query read through that cache, and the synchronized methods keep a folder read and a
 * clear from interleaving.
 */
package beldetia.license;

import java.io.File;
import java.io.IOException;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reads license files and keeps the licenses installed in the license folder.
 * <p>
 * A license file is UTF-8 text; each license is a block of {@code Field: value} lines, and blank
 * lines split the blocks. Dates are written yyyy-MM-dd.
 */
public final class LicenseReader {

    private static final Logger LOGGER = Logger.getLogger("cxl.license.reader");
    private static final LicenseReader INSTANCE = new LicenseReader();
    private static final List<String> DATE_FIELDS = List.of("Expiration Date", "Support Expiration Date");

    /** The installed licenses, or null until the license folder is read. */
    private List<License> installed;
    /**
     * Paths of the files that parsed in the last folder read, in sorted order; skipped files are
     * not listed.
     */
    private final List<String> readFiles = new ArrayList<>();

    private LicenseReader() {
    }

    /**
     * @return the only instance.
     */
    public static LicenseReader getInstance() {
        return INSTANCE;
    }

    /**
     * Reads the licenses of one license file.
     *
     * @param path path of the license file.
     * @return the licenses of the file, in file order.
     * @throws LicenseProcessingException when the file cannot be read or is malformed.
     */
    public List<License> readLicensesFromFile(String path) throws LicenseProcessingException {
        if (path == null || path.isBlank()) {
            throw new LicenseProcessingException("No license file was given.");
        }
        List<String> lines;
        try {
            // Copied into an ArrayList because a blank sentinel line is appended below.
            lines = new ArrayList<>(Files.readAllLines(Path.of(path), StandardCharsets.UTF_8));
        } catch (NoSuchFileException e) {
            throw new LicenseProcessingException("License file not found: " + path);
        } catch (CharacterCodingException e) {
            throw new LicenseProcessingException("License file " + path + " is not a UTF-8 text file.");
        } catch (IOException | RuntimeException e) {
            throw new LicenseProcessingException("Cannot read license file " + path + ": " + e);
        }
        // The trailing blank line flushes the last block when the file does not end with a blank
        // line.
        lines.add("");
        List<License> licenses = new ArrayList<>();
        Map<String, String> fields = new LinkedHashMap<>();
        int start = 0;
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            // Whitespace-only lines also split blocks. Several in a row create no empty licenses,
            // because an empty field map is never turned into a license.
            if (line.isBlank()) {
                if (!fields.isEmpty()) {
                    licenses.add(createLicense(fields, "The license at line " + start + " of " + path));
                    // License copies the map, so clearing it here for the next block leaves the
                    // created license unchanged.
                    fields.clear();
                }
                continue;
            }
            if (fields.isEmpty()) {
                // Records the 1-based line of a block's first field: for the lines "Software: A",
                // "Licensee: B", a blank line and "Software: C", the blocks start at 1 and 4.
                start = i + 1;
            }
            int colon = line.indexOf(':');
            // Rejects lines with no colon (-1) or starting with one (0). Splitting at the first
            // colon keeps any later colons in the value, so "Note: a: b" gives Note = "a: b".
            if (colon <= 0) {
                throw new LicenseProcessingException("Line " + (i + 1) + " of " + path + " is not \"Field: value\": " + line);
            }
            // A field repeated within a block keeps its last value.
            fields.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
        }
        return licenses;
    }

    /**
     * Checks the fields of one block before building its License; where names the block in any
     * error message.
     */
    private static License createLicense(Map<String, String> fields, String where) throws LicenseProcessingException {
        // A Software line with an empty value fails the same way as a missing one.
        if (fields.getOrDefault("Software", "").isEmpty()) {
            throw new LicenseProcessingException(where + " has no Software field.");
        }
        for (String dateField : DATE_FIELDS) {
            String date = fields.getOrDefault(dateField, "");
            try {
                if (!date.isEmpty()) {
                    // Parsing here means License.getValidationState can later parse these dates
                    // without throwing, for licenses read from files.
                    LocalDate.parse(date);
                }
            } catch (DateTimeParseException e) {
                throw new LicenseProcessingException(where + " has " + dateField + " \"" + date + "\", which is not a date of the form yyyy-MM-dd.");
            }
        }
        return new License(fields);
    }

    /**
     * @return the licenses of every license file in the license folder, read when first asked
     *         for after {@link #clear()}.
     */
    synchronized List<License> getInstalledLicenses() {
        // null marks the cache as empty, either before the first read or after clear.
        if (installed == null) {
            installed = new ArrayList<>();
            readFiles.clear();
            // listFiles returns null when the folder is missing or is not a folder, which leaves
            // the list empty.
            File[] files = new File(getDefaultLicensePath()).listFiles((dir, name) -> isLicenseFile(name));
            if (files != null) {
                // Sorting by path gives a stable order, and that order decides which file counts
                // as the last one read.
                Arrays.sort(files);
                for (File file : files) {
                    try {
                        installed.addAll(readLicensesFromFile(file.getPath()));
                        readFiles.add(file.getPath());
                    } catch (LicenseProcessingException e) {
                        // A bad file is skipped whole, with none of its licenses kept, while the
                        // other files still load.
                        LOGGER.log(Level.WARNING, e, () -> "Skipped license file " + file);
                    }
                }
            }
        }
        // Returns the cached list itself; LicenseProvider wraps it read-only for outside callers.
        return installed;
    }

    /**
     * @param fileName a file name.
     * @return whether the name is that of a license file (.cxl, or the old .dat).
     */
    static boolean isLicenseFile(String fileName) {
        // The check ignores case, so LIC.CXL and old.Dat both count.
        String name = fileName.toLowerCase();
        return name.endsWith(".cxl") || name.endsWith(".dat");
    }

    /**
     * Forgets the installed licenses, so that they are read again when next asked for.
     */
    public synchronized void clear() {
        installed = null;
    }

    /**
     * @return the license folder, {@code <user.home>/.beldetia/licenses}.
     */
    public String getDefaultLicensePath() {
        return Path.of(System.getProperty("user.home"), ".beldetia", "licenses").toString();
    }

    /**
     * @return the license files read, joined with the path separator.
     */
    public synchronized String getFullLicensePath() {
        // Reads the folder first if needed, so the list is current; when no file was read, the
        // result is an empty string.
        getInstalledLicenses();
        return String.join(File.pathSeparator, readFiles);
    }

    /**
     * @return the last license file read, or the license folder when none was read.
     */
    public synchronized String getLastLicensePath() {
        getInstalledLicenses();
        // With several files, this is the last one in sorted path order.
        return readFiles.isEmpty() ? getDefaultLicensePath() : readFiles.get(readFiles.size() - 1);
    }

    /**
     * @param product product name.
     * @return whether one of the product's installed licenses is about to expire.
     */
    public boolean isAboutToExpire(String product) {
        // True when any of the product's licenses is about to expire, even if another of its
        // licenses is valid.
        return LicenseProvider.getAvailableLicenses(product).stream()
                .anyMatch(l -> l.getValidationState() == LicenseValidationState.ABOUT_TO_EXPIRE);
    }
}

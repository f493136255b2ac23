/*
 * Adds a license file to the license folder. It parses the file with LicenseReader, compares each
 * license with those already installed, and copies the whole file only when at least one license
 * is new. After copying it clears the reader's cache, so the next query sees the new file. The
 * licenses that the last call counted as new stay in a static list for callers to read afterwards.
 */
package beldetia.license;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Installs license files into the license folder.
 */
public final class LicenseManagerTool {

    /**
     * Replaced at the start of each install, so it holds only the last call's result.
     */
    private static List<License> newLicenses = new ArrayList<>();

    private LicenseManagerTool() {
    }

    /**
     * Reads a license file and, when it holds a license not installed yet, copies it into the
     * license folder under a name not taken there.
     *
     * @param path path of the license file.
     * @return a warning naming the licenses that were already installed or are expired, or "".
     * @throws LicenseProcessingException when the file cannot be read or is malformed.
     * @throws IOException when the file cannot be copied.
     */
    public static String install(String path) throws LicenseProcessingException, IOException {
        newLicenses = new ArrayList<>();
        LicenseReader reader = LicenseReader.getInstance();
        List<License> installed = LicenseProvider.getAvailableLicenses();
        StringBuilder warning = new StringBuilder();
        for (License license : reader.readLicensesFromFile(path)) {
            // Checking newLicenses as well catches a license that is repeated within the same
            // file.
            if (installed.contains(license) || newLicenses.contains(license)) {
                warning.append("Already installed: ").append(license).append('\n');
                continue;
            }
            // An expired license still counts as new and is installed; it only adds a warning.
            if (license.getValidationState() == LicenseValidationState.EXPIRED) {
                warning.append("Expired: ").append(license).append('\n');
            }
            newLicenses.add(license);
        }
        if (!newLicenses.isEmpty()) {
            Path folder = Files.createDirectories(Path.of(reader.getDefaultLicensePath()));
            String name = Path.of(path).getFileName().toString();
            if (!LicenseReader.isLicenseFile(name)) {
                // A name such as lic.txt becomes lic.txt.cxl, so the folder reader picks it up.
                name += ".cxl";
            }
            Path target = folder.resolve(name);
            for (int i = 1; Files.exists(target); i++) {
                // The counter is prefixed to the base name, not to the last try: lic.cxl, then
                // 1-lic.cxl, then 2-lic.cxl.
                target = folder.resolve(i + "-" + name);
            }
            Files.copy(Path.of(path), target);
            reader.clear();
        }
        // trim drops the final newline; with no warnings the result is an empty string.
        return warning.toString().trim();
    }

    /**
     * @return the licenses that the last install added.
     */
    public static List<License> getNewLicenses() {
        return newLicenses;
    }
}

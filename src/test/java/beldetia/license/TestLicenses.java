/*
 * Shared helpers for the core and GUI tests: they build license blocks, write them to files, and
 * empty the reader's default folder between tests. folder() and reset() both go through the
 * LicenseReader singleton, so reset must run before each test that looks at installed licenses.
 */
package beldetia.license;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.Comparator;
import java.util.stream.Stream;

/**
 * Writes license files for the tests, in the test's own home folder (see the surefire settings).
 */
public final class TestLicenses {

    private TestLicenses() {
    }

    /** @return the license folder. */
    public static Path folder() {
        return Path.of(LicenseReader.getInstance().getDefaultLicensePath());
    }

    /** Deletes the license folder and makes the reader read it again. */
    public static void reset() throws IOException {
        if (Files.exists(folder())) {
            try (Stream<Path> files = Files.walk(folder())) {
                // Files.walk lists a directory before its contents; the reverse order deletes
                // children first, so each directory is empty when its turn comes. Failed deletes
                // are ignored.
                files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
        // Clearing after the delete drops what the reader still holds from the previous test.
        LicenseReader.getInstance().clear();
    }

    /** @return a license block of the product that expires in the given days (negative: past). */
    public static String license(String product, int expiresInDays) {
        // The support date is always 400 days ahead, so only the main expiration date differs
        // between blocks.
        return "Software: " + product + "\nLicensee: Test Ltd\nExpiration Date: " + LocalDate.now().plusDays(expiresInDays)
                + "\nSupport Expiration Date: " + LocalDate.now().plusDays(400) + "\n";
    }

    /** Writes the blocks, split by blank lines, to a file in the folder. */
    public static Path write(Path dir, String name, String... blocks) throws IOException {
        Files.createDirectories(dir);
        // Each license() block ends in a newline, so joining with one more leaves a blank line
        // between blocks; writeString replaces a file that already exists.
        return Files.writeString(dir.resolve(name), String.join("\n", blocks));
    }
}

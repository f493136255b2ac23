/*
 * Gives read access to LicenseReader's cached licenses: all of them, or those whose Software field
 * exactly equals a product name, case included.
 */
package beldetia.license;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Gives the installed licenses, all of them or those of one product.
 */
public final class LicenseProvider {

    private LicenseProvider() {
    }

    /**
     * @return every installed license.
     */
    public static List<License> getAvailableLicenses() {
        // The view wraps the list cached at this moment. A later clear makes the reader build a
        // new list, so an old view keeps showing the old licenses.
        return Collections.unmodifiableList(LicenseReader.getInstance().getInstalledLicenses());
    }

    /**
     * @param product product name, or null.
     * @return the installed licenses whose Software is the product; none for null.
     */
    public static List<License> getAvailableLicenses(String product) {
        // Each call reads the license folder first if the cache was cleared.
        return getAvailableLicenses().stream()
                .filter(l -> l.getSoftware().equals(product))
                .collect(Collectors.toList());
    }
}

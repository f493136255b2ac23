/*
 * Picks the text that explains a missing license from what LicenseReader managed to read. Asking
 * for the list of files read also reads the license folder if it has not been read since the last
 * clear.
 */
package beldetia.license;

/**
 * Tells why no valid license was found.
 */
public final class LicenseExceptionHandler {

    private static final LicenseExceptionHandler INSTANCE = new LicenseExceptionHandler();

    private LicenseExceptionHandler() {
    }

    /**
     * @return the only instance.
     */
    public static LicenseExceptionHandler getInstance() {
        return INSTANCE;
    }

    /**
     * @return "No license file was found" when no license file was read from the license folder,
     *         else "No valid license was found".
     */
    public String getProblemMessage() {
        // Files skipped as malformed are not in that list, so a folder that holds only bad files
        // also gives the first message.
        return LicenseReader.getInstance().getFullLicensePath().isEmpty()
                ? "No license file was found" : "No valid license was found";
    }
}

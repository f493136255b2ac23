/*
 * Checked exception for unreadable or malformed license files; it holds only a message meant to be
 * shown to the user as it is.
 */
package beldetia.license;

/**
 * Thrown when a license file cannot be read or is malformed; the message tells a person what to
 * correct.
 */
public class LicenseProcessingException extends Exception {

    /**
     * @param message what went wrong, for a person to read.
     */
    public LicenseProcessingException(String message) {
        super(message);
    }
}

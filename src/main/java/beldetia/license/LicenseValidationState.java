/*
 * Lists the three expiry states that License derives from its expiration date, each with the text
 * shown for it in the Status column and in the report.
 */
package beldetia.license;

/**
 * Validation state of a license, as shown in the Status column of the license tables.
 */
public enum LicenseValidationState {

    VALID("Valid"),
    ABOUT_TO_EXPIRE("About to expire"),
    EXPIRED("Expired");

    private final String text;

    LicenseValidationState(String text) {
        this.text = text;
    }

    /**
     * @return text of the state for the Status column.
     */
    public String getText() {
        return text;
    }
}

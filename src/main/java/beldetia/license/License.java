/*
 * Holds one parsed license as an ordered map of field names to values, and works out its expiry
 * state from the Expiration Date field and today's date. The named getters are thin lookups
 * through getFieldValue, so a missing field reads as an empty string rather than null. Equality
 * and hash code come from the field map alone, which lets the installer recognise a license that
 * is already present, even when it sits in another file.
 */
package beldetia.license;

import java.time.LocalDate;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One license of a license file: its {@code Field: value} lines.
 */
public class License {

    /** Days before the expiration date from which a license is about to expire. */
    private static final int ABOUT_TO_EXPIRE_DAYS = 30;

    private final Map<String, String> fields;

    /**
     * @param fields the license's fields by name, in file order.
     */
    public License(Map<String, String> fields) {
        // Copies the map, so later changes to the caller's map (such as the reader clearing it for
        // the next block) do not reach this license.
        this.fields = new LinkedHashMap<>(fields);
    }

    /**
     * @return all fields by name, in file order.
     */
    public Map<String, String> getFields() {
        // Callers get a read-only view; putting into it throws UnsupportedOperationException.
        return Collections.unmodifiableMap(fields);
    }

    /**
     * @param name field name, such as "Comment".
     * @return the field's value, or "" when the license has no such field.
     */
    public String getFieldValue(String name) {
        return fields.getOrDefault(name, "");
    }

    /** @return the licensed product. */
    public String getSoftware() {
        return getFieldValue("Software");
    }

    /** @return the license term. */
    public String getLicenseTerm() {
        return getFieldValue("License Term");
    }

    /** @return the licensee. */
    public String getLicensee() {
        return getFieldValue("Licensee");
    }

    /** @return the expiration date, yyyy-MM-dd, or "". */
    public String getExpirationDate() {
        return getFieldValue("Expiration Date");
    }

    /** @return the support expiration date, yyyy-MM-dd, or "". */
    public String getSupportExpirationDate() {
        return getFieldValue("Support Expiration Date");
    }

    /** @return the restrictions of the license. */
    public String getRestrictions() {
        return getFieldValue("Restriction");
    }

    /** @return the number of licensed users. */
    public String getLicensedUnitCount() {
        return getFieldValue("Number of Users");
    }

    /**
     * @return EXPIRED when the expiration date is past, ABOUT_TO_EXPIRE when it is within 30
     *         days, else VALID (also when the license has no expiration date).
     */
    public LicenseValidationState getValidationState() {
        // A license without an expiration date never expires here.
        if (getExpirationDate().isEmpty()) {
            return LicenseValidationState.VALID;
        }
        // Expects ISO yyyy-MM-dd. Licenses made by LicenseReader had this checked, but for one
        // built directly with a malformed date, parse throws DateTimeParseException.
        LocalDate expiration = LocalDate.parse(getExpirationDate());
        LocalDate today = LocalDate.now();
        // The expiration day itself is not yet expired: a license that expires today gives
        // ABOUT_TO_EXPIRE, not EXPIRED.
        if (expiration.isBefore(today)) {
            return LicenseValidationState.EXPIRED;
        }
        // The bound is inclusive: an expiration exactly 30 days from today gives ABOUT_TO_EXPIRE,
        // and one 31 days away gives VALID.
        if (!expiration.isAfter(today.plusDays(ABOUT_TO_EXPIRE_DAYS))) {
            return LicenseValidationState.ABOUT_TO_EXPIRE;
        }
        return LicenseValidationState.VALID;
    }

    @Override
    public boolean equals(Object o) {
        // Map equality ignores order, so two licenses with the same fields in a different line
        // order are equal.
        return o instanceof License && fields.equals(((License) o).fields);
    }

    @Override
    public int hashCode() {
        return fields.hashCode();
    }

    @Override
    public String toString() {
        return getSoftware() + " (" + getLicensee() + ")";
    }
}

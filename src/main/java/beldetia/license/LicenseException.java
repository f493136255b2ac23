/*
 * Carries the name of the product that lacks a valid license along with the message, so a handler
 * can tell which product failed. Being checked, it must be caught or declared.
 */
package beldetia.license;

/**
 * Thrown by a licensed program when no valid license of a product is available.
 */
public class LicenseException extends Exception {

    private final String product;

    /**
     * @param product the product that has no valid license.
     * @param message what went wrong.
     */
    public LicenseException(String product, String message) {
        super(message);
        this.product = product;
    }

    /**
     * @return the product that has no valid license.
     */
    public String getProduct() {
        return product;
    }
}

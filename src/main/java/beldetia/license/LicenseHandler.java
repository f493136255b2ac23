/*
 * Loads the names of licensed products and plugins once, at class initialisation, from a
 * products.properties resource next to this class. It also keeps a settable vendor-and-software
 * label for the report. Both lists are fixed after loading, and the getters hand out fresh copies.
 * refresh only drops LicenseReader's cache, so the next license query reads the folder again.
 */
package beldetia.license;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

/**
 * Knows the licensed products and plugins, listed in {@code products.properties}, and the
 * software that shows the license manager.
 */
public final class LicenseHandler {

    private static final LicenseHandler INSTANCE = new LicenseHandler();

    private final List<String> products;
    private final List<String> plugins;
    private String softwareInformation = "";

    private LicenseHandler() {
        Properties properties = new Properties();
        try (InputStream in = LicenseHandler.class.getResourceAsStream("products.properties")) {
            properties.load(in);
        } catch (IOException e) {
            // Thrown while the static instance is built, so a read failure surfaces as
            // ExceptionInInitializerError on the first use of the class.
            throw new UncheckedIOException("Cannot read products.properties", e);
        }
        products = split(properties.getProperty("products", ""));
        plugins = split(properties.getProperty("plugins", ""));
    }

    private static List<String> split(String names) {
        // Splits on commas, trims each part and drops empty ones: " a, b,,c " gives [a, b, c], and
        // an absent key, read as "", gives an empty list.
        return Arrays.stream(names.split(",")).map(String::trim).filter(s -> !s.isEmpty()).collect(Collectors.toList());
    }

    /**
     * @return the only instance.
     */
    public static LicenseHandler getInstance() {
        return INSTANCE;
    }

    /**
     * Sets the software that shows the license manager; the report names it.
     *
     * @param vendor vendor of the software.
     * @param software name of the software.
     */
    public void setSoftwareInformation(String vendor, String software) {
        // Joined with one space, so an empty vendor leaves a leading space in the label.
        softwareInformation = vendor + " " + software;
    }

    /**
     * @return vendor and name of the software that shows the license manager, or "" when unset.
     */
    public String getSoftwareInformation() {
        return softwareInformation;
    }

    /**
     * @param withPlugins whether the plugins follow the products.
     * @return the licensed products, then the plugins when asked for.
     */
    public List<String> getProductList(boolean withPlugins) {
        // Returns a new list on each call, so callers may change it without touching the loaded
        // names.
        List<String> list = new ArrayList<>(products);
        if (withPlugins) {
            list.addAll(plugins);
        }
        return list;
    }

    /**
     * @return the licensed plugins.
     */
    public List<String> getPluginList() {
        return new ArrayList<>(plugins);
    }

    /**
     * Reads the installed licenses again.
     */
    public void refresh() {
        LicenseReader.getInstance().clear();
    }
}

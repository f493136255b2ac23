/*
 * Holds the shared title and base fonts and two enums used by the license GUI. Title gives each
 * page its heading text; LicenseServerPanel reads LICENSE_SERVER for its title label. Cards gives
 * each page a string name. Each enum constant stores one string and returns it through a single
 * getter.
 */
package beldetia.license.gui;

import java.awt.Font;

class LicenseGUIConstants {

    public static final Font TITLE_FONT = new Font("Dialog", Font.BOLD, 16);
    public static final Font BASE_FONT = new Font("Dialog", Font.PLAIN, 12);

    public static enum Title {

        MAIN("Examplesoft License Manager"),
        PRODUCT_LICENSE("Product license details"),
        PLUGINS("Calculator Plugins"),
        LICENSE_OVERVIEW("License overview"),
        INSTALL_OVERVIEW("Installation overview"),
        LICENSE_INSTALL("Install license file"),
        LICENSE_SERVER("License server configuration"),
        REPORT("Create report"),
        HELP("Help"),;

        private final String theTitle;

        private Title(String theTitle) {
            this.theTitle = theTitle;
        }

        public String getTitle() {
            return theTitle;
        }
    }

    /**
     * Each constant carries a distinct name string, card0 to card6, numbered in declaration order;
     * getName returns it.
     */
    public static enum Cards {

        PRODUCT_LICENSE_CARD("card0"),
        LICENSE_INSTALLER_CARD("card1"),
        LICENSE_CARD("card2"),
        LICENSE_OVERVIEW_CARD("card3"),
        LICENSE_SERVER_CARD("card4"),
        REPORT_CARD("card5"),
        HELP_CARD("card6"),;

        private final String cardName;

        private Cards(String cardName) {
            this.cardName = cardName;
        }

        public String getName() {
            return cardName;
        }
    }
}

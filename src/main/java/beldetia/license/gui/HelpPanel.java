/*
 * Shows a fixed HTML help text under a title, as one page of the license manager. The text takes
 * the dialog's base font family, which is formatted into the body style. A TextPaneLinkHandler
 * turns clicks on its links into opening the browser or mail program.
 */
package beldetia.license.gui;

import com.jgoodies.forms.factories.Borders;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;

/**
 * Page with a short help on each page of the license manager.
 */
final class HelpPanel extends JPanel {

    /**
     * The only format specifier is the font family; a literal percent sign added to this text must
     * be written as %%, or String.format fails.
     */
    private static final String HELP_TEXT = "<html><body style=\"font-family: %s;\">"
            + "<p><b>Install license file</b>: choose a license file (*.cxl, or the old *.dat) with Browse..., check the licenses listed, and press Install. The file is copied into the license folder.</p>"
            + "<p><b>License server configuration</b>: enter your license key; Test sends it to the license server, Apply saves it. See the <a href=\"https://docs.examplesoft.example/display/docs/License+Server+Configuration\">license server documentation</a>.</p>"
            + "<p><b>License overview</b>: every installed license and the files they were read from. A red expiration date has passed, a yellow one is less than 30 days away.</p>"
            + "<p><b>Product license details</b>: the licenses of one product or plugin. A clock marks a product whose license is about to expire, a tick one with a valid license.</p>"
            + "<p><b>Create report</b>: a text report of the installed licenses, to save and send to support.</p>"
            + "<p>For more on licensing see <a href=\"https://docs.vendor.example/display/docs/about-licensing.md\">about licensing</a>; to obtain a license contact <a href=\"mailto:sales@vendor.example\">sales@vendor.example</a>.</p>"
            + "</body></html>";

    HelpPanel() {
        setLayout(new BorderLayout());
        setBorder(Borders.TABBED_DIALOG);
        add(LicenseGUIUtil.createTitleLabel(LicenseGUIConstants.Title.HELP.getTitle()), BorderLayout.NORTH);

        JTextPane helpPane = new JTextPane();
        // The content type must be set before setText, or the markup is shown as plain text.
        helpPane.setContentType("text/html");
        helpPane.setEditable(false);
        helpPane.setText(String.format(HELP_TEXT, LicenseGUIConstants.BASE_FONT.getFamily()));
        // Moves the caret to the start, so the scroll pane opens at the top instead of following
        // the caret to the end.
        helpPane.setCaretPosition(0);
        TextPaneLinkHandler linkHandler = new TextPaneLinkHandler();
        helpPane.addHyperlinkListener(linkHandler);
        helpPane.addMouseListener(linkHandler);
        // The scroll pane lets long help text scroll instead of stretching the dialog.
        add(new JScrollPane(helpPane), BorderLayout.CENTER);
    }
}

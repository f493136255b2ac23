/*
 * Builds a form page for license server settings, where the license key can be edited and the
 * server URL is shown read-only. Both fields start from the LicenseManagerProperties singleton.
 * Test builds a RemoteLicenseClient from the current field texts and checks the key. Apply only
 * runs listeners added through addApplyButtonListener, while saveSettings writes the fields back
 * and saves them. Both paths report through one status label, which takes the place of the help
 * text.
 */
package beldetia.license.gui;

import beldetia.license.LicenseManagerProperties;
import beldetia.license.RemoteLicenseClient;

import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JTextPane;

/**
 * Panel for displaying the license server URL and modifying the license key.
 *
 */
final class LicenseServerPanel extends JPanel {

    /**
     * Status texts are HTML so the label shows colour, bold text and line breaks; the error
     * pattern takes its message through the %s placeholder.
     */
    private static final String STATUS_OK = "<html><font color=#008000><b>Successful connection.</b></font></html>";
    private static final String STATUS_SAVED = "<html><font color=#008000><b>Settings saved.<br>You might need to restart running applications.</b></font></html>";
    private static final String STATUS_ERROR_PATTERN = "<html><font color=#ff0000><b>%s</b></font></html>";

    private static final Logger installLogger = Logger.getLogger("cxl.license.install");

    private final JLabel pageLabel;
    private final JTextField licenseKeyTextField;
    private final JTextField licenseServerTextField;
    private final JLabel statusLabel;
    private final JTextPane helpText;
    private final JButton applyButton;

    LicenseServerPanel() {
        // Six columns: labels, a strut gap, a growing field column at least as wide as the larger
        // of its preferred width and 150 dlu, then Test, another gap and Apply. Rows 1, 3, 5 and 7
        // hold title, key, server and buttons, rows 4 and 6 hold vertical spacers, and the growing
        // last row takes the spare height.
        String columnSpecs = "default, left:default, max(pref;150dlu):grow, right:default, default, right:default";
        String rowSpecs = "default, top:default, default, top:default, default, top:default, default, fill:pref:grow";

        FormLayout layoutManager = new FormLayout(columnSpecs, rowSpecs);
        this.setLayout(layoutManager);
        CellConstraints cc = new CellConstraints();

        this.setBorder(Borders.TABBED_DIALOG);

        pageLabel = LicenseGUIUtil.createTitleLabel(LicenseGUIConstants.Title.LICENSE_SERVER.getTitle());
        this.add(pageLabel, cc.xywh(1, 1, 3, 1));

        applyButton = new JButton("Apply");
        applyButton.setFont(LicenseGUIConstants.BASE_FONT);

        JButton testButton = new JButton("Test");
        testButton.setFont(LicenseGUIConstants.BASE_FONT);

        JPanel statusPanel = new JPanel(new BorderLayout());

        statusLabel = new JLabel();
        // Hidden until the first test or save, so until then only the help text shows in the
        // status panel.
        statusLabel.setVisible(false);
        statusPanel.add(statusLabel, BorderLayout.NORTH);

        helpText = new JTextPane();
        helpText.setContentType("text/html");
        helpText.setFocusable(false);
        helpText.setEditable(false);
        helpText.setOpaque(false);
        helpText.setFont(LicenseGUIConstants.BASE_FONT);
        helpText.setText(getHelpText());

        // One handler object is registered both as hyperlink listener and as mouse listener on the
        // help pane.
        TextPaneLinkHandler linkHandler = new TextPaneLinkHandler();
        helpText.addHyperlinkListener(linkHandler);
        helpText.addMouseListener(linkHandler);

        statusPanel.add(helpText, BorderLayout.SOUTH);

        LicenseManagerProperties props = LicenseManagerProperties.getInstance();

        JLabel licenseKeyLabel = new JLabel("License key:");
        licenseKeyLabel.setFont(LicenseGUIConstants.BASE_FONT);
        licenseKeyTextField = new JTextField(props.getLicenseKey());

        JLabel licenseServerLabel = new JLabel("License server URL:");
        licenseServerLabel.setFont(LicenseGUIConstants.BASE_FONT);
        licenseServerTextField = new JTextField(props.getServer());
        // Only the key can be changed here, but saveSettings still writes the server field's text
        // back.
        licenseServerTextField.setEditable(false);

        // Test is wired here, while Apply gets its behaviour only from listeners added by
        // addApplyButtonListener.
        testButton.addActionListener(this::testSettings);

        this.add(licenseKeyLabel, cc.xy(1, 3));
        this.add(licenseKeyTextField, cc.xywh(3, 3, 4, 1));
        this.add(licenseServerLabel, cc.xy(1, 5));
        this.add(licenseServerTextField, cc.xywh(3, 5, 4, 1));

        this.add(Box.createHorizontalStrut(24), cc.xy(2, 3));
        this.add(Box.createHorizontalStrut(24), cc.xy(2, 5));

        this.add(Box.createVerticalStrut(8), cc.xywh(1, 4, 6, 1));
        this.add(Box.createVerticalStrut(12), cc.xywh(1, 6, 6, 1));

        this.add(testButton, cc.xy(4, 7));
        this.add(applyButton, cc.xy(6, 7));
        // The status panel shares row 7 with the buttons and spans the label, gap and field
        // columns.
        this.add(statusPanel, cc.xywh(1, 7, 3, 1));

        this.add(Box.createHorizontalStrut(8), cc.xy(3, 7));
        this.add(Box.createHorizontalStrut(8), cc.xy(5, 7));
    }

    void addApplyButtonListener(ActionListener actListener) {
        applyButton.addActionListener(actListener);
    }

    private String getHelpText() {
        StringBuilder sb = new StringBuilder();
        sb.append("<html>");
        // Sets the HTML font face to the base font family so the help text matches the other
        // labels.
        sb.append("<font face=\"" + LicenseGUIConstants.BASE_FONT.getFamily() + "\">");
        sb.append(String.format("For instructions, see the <a style=\"color: #1E2A60;\" href=\"%s\">documentation</a>.", "https://docs.examplesoft.example/display/docs/License+Server+Configuration"));
        sb.append("</font>");
        sb.append("</html>");
        return sb.toString();
    }

    private void testSettings(ActionEvent event) {
        try {
            // The key is trimmed but the server text is used as is; any exception, not only
            // connection errors, ends in the error status.
            String licenseKey = licenseKeyTextField.getText().trim();
            String server = licenseServerTextField.getText();

            RemoteLicenseClient licenseClient = new RemoteLicenseClient(server);

            licenseClient.checkConnection(licenseKey);

            setStatusLabel(STATUS_OK);

        } catch (Exception e) {
            // Newlines become br tags because the label renders HTML, where plain newlines would
            // be lost.
            String htmlMessage = e.getMessage().replaceAll("\n", "<br>");
            setStatusLabel(String.format(STATUS_ERROR_PATTERN, htmlMessage));
            installLogger.log(Level.INFO, e, () -> "Error during test settings.");
        }
    }

    void saveSettings() {
        try {
            LicenseManagerProperties props = LicenseManagerProperties.getInstance();
            // Writes key and server into the shared properties object before saving; an
            // IOException from save is logged and shown in place of the saved message.
            props.setLicenseKey(licenseKeyTextField.getText().trim());
            props.setServer(licenseServerTextField.getText());
            props.save();
            setStatusLabel(STATUS_SAVED);
        } catch (IOException e) {
            installLogger.log(Level.INFO, e, () -> "Error during save license file.");
            setStatusLabel(String.format(STATUS_ERROR_PATTERN, "Cannot save license file: " + e.getMessage()));
        }
    }

    private void setStatusLabel(String status) {
        statusLabel.setText(status);
        statusLabel.setVisible(true);
        // The help text is hidden for good, since nothing in this class makes it visible again.
        helpText.setVisible(false);
    }
}

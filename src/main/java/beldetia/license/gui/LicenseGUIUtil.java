package beldetia.license.gui;

import java.net.URL;
import java.util.logging.Logger;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.border.EmptyBorder;

/**
 * Utility class for holding together common GUI elements.
 *
 */
final class LicenseGUIUtil {

    /**
     * Throwing here makes even reflective instantiation fail; the class holds only static helpers.
     */
    private LicenseGUIUtil() {
        throw new IllegalStateException();
    }

    public static final Logger GENERAL_LOGGER = Logger.getLogger("cxl.license.general");

    /**
     * Creates a default label for a page title.
     *
     * @param title Title.
     *
     * @return Page title label.
     */
    public static JLabel createTitleLabel(String title) {
        JLabel titleLabel = new JLabel(title);
        titleLabel.setBorder(new EmptyBorder(0, 0, 16, 0));
        titleLabel.setFont(LicenseGUIConstants.TITLE_FONT);
        return titleLabel;
    }

    /**
     * Creates a default ImageIcon. If resource not found creates an empty image icon.
     *
     * @param path Resource path.
     *
     * @return icon created from a resource or an empty ImageIcon.
     */
    public static ImageIcon createIcon(String path) {
        // getResource returns null for a missing path. ImageIcon(URL) then throws
        // NullPointerException, which is caught below to return an empty icon.
        try {
            URL u = LicenseGUIUtil.class.getResource(path);
            return new ImageIcon(u);
        } catch (NullPointerException npe) {
            // Logged at FINE, so a missing icon leaves no trace at the default INFO level.
            GENERAL_LOGGER.fine(() -> "Missing image icon for: " + path);
            return new ImageIcon();
        }
    }

    /**
     * Creates a simple transparent JTextArea for displaying normal and wrapped
     * texts in JPanels.
     *
     * @param text Text to be displayed
     * @return A JTextArea containing the input text with default styles.
     */
    public static JTextArea createSimpleTextArea(String text) {
        JTextArea textArea = new JTextArea();
        textArea.setText(text);
        textArea.setFocusable(false);
        textArea.setEditable(false);
        textArea.setWrapStyleWord(true);
        textArea.setLineWrap(true);
        // Transparent so the enclosing panel's background shows through.
        textArea.setOpaque(false);
        textArea.setFont(LicenseGUIConstants.BASE_FONT);
        textArea.setBorder(new EmptyBorder(5, 0, 5, 0));
        return textArea;
    }
}

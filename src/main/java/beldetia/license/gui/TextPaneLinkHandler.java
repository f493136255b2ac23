/*
 * Opens the target of a clicked hyperlink, using the desktop mail program for mailto links and the
 * browser for anything else, and logs any failure instead of reporting it.
 */
package beldetia.license.gui;

import java.awt.Desktop;
import java.awt.event.MouseAdapter;
import java.net.URI;
import java.util.logging.Level;

import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

/**
 * Opens the links of a read-only HTML text pane in the browser or the mail program. It is added to
 * a pane both as hyperlink listener and as mouse listener; the mouse part needs nothing of its
 * own, since a read-only HTML pane already turns a click on a link into a hyperlink event.
 */
final class TextPaneLinkHandler extends MouseAdapter implements HyperlinkListener {

    @Override
    public void hyperlinkUpdate(HyperlinkEvent e) {
        // Hover events (ENTERED, EXITED) also arrive here; only a click, which is ACTIVATED, opens
        // anything.
        if (e.getEventType() != HyperlinkEvent.EventType.ACTIVATED) {
            return;
        }
        try {
            // Uses the raw href text; a malformed one makes URI.create throw, which is caught
            // below.
            URI uri = URI.create(e.getDescription());
            if ("mailto".equals(uri.getScheme())) {
                Desktop.getDesktop().mail(uri);
            } else {
                Desktop.getDesktop().browse(uri);
            }
        } catch (Exception ex) {
            // Also covers an unsupported Desktop or a failed launch; in either case the click does
            // nothing visible.
            LicenseGUIUtil.GENERAL_LOGGER.log(Level.INFO, ex, () -> "Cannot open link " + e.getDescription());
        }
    }
}

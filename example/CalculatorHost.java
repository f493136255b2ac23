// Example host program: a licensed "Calculator" with its own window and a button that opens the
// license manager. At start it warns of licenses about to expire and, when no Calculator license
// is valid, shows the license exception panel.
// Run after the build: java -cp "target/classes:target/lib/*" example/CalculatorHost.java

import beldetia.license.LicenseException;
import beldetia.license.LicenseProvider;
import beldetia.license.LicenseValidationState;
import beldetia.license.gui.LicenseManagerGUI;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class CalculatorHost {

    public static void main(String[] args) {
        // Builds the window and runs the license check in a single task on the Swing event
        // dispatch thread, so the license folder is read on that thread too.
        SwingUtilities.invokeLater(() -> {
            JFrame frame = new JFrame("Calculator");
            JButton button = new JButton("Licenses...");
            // Escape hides the dialog.
            button.addActionListener(e -> LicenseManagerGUI.createDialog(button).setVisible(true));
            frame.getContentPane().add(button);
            // Closing the window ends the whole program, along with any license dialog still open.
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            frame.setSize(320, 120);
            frame.setLocationRelativeTo(null);
            frame.setVisible(true);

            // Runs after the frame is shown, so the frame can act as the parent of whatever the
            // check displays.
            LicenseManagerGUI.doLicenseCheck(frame);
            // A license that is about to expire still counts as licensed, since only EXPIRED ones
            // are excluded; with no Calculator license at all, the stream is empty and licensed is
            // false.
            boolean licensed = LicenseProvider.getAvailableLicenses("Calculator").stream()
                    .anyMatch(l -> l.getValidationState() != LicenseValidationState.EXPIRED);
            if (!licensed) {
                // The exception is built only to feed the panel and is never thrown.
                LicenseException e = new LicenseException("Calculator", "No valid Calculator license");
                JOptionPane.showMessageDialog(frame, LicenseManagerGUI.getLicenseExceptionPanel(e), "Calculator",
                        JOptionPane.ERROR_MESSAGE);
            }
        });
    }
}

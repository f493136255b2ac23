/*
 * Connects a ReportPanel's two buttons to building and saving a plain-text license report. A
 * Create click builds a fresh report from LicenseReader, LicenseHandler, LicenseManagerProperties
 * and LicenseProvider. Save writes whatever text the panel currently shows, so a report made
 * earlier is saved as it was, not rebuilt.
 */
package beldetia.license.gui;

import beldetia.license.License;
import beldetia.license.LicenseHandler;
import beldetia.license.LicenseManagerProperties;
import beldetia.license.LicenseProvider;
import beldetia.license.LicenseReader;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

/**
 * Joins the buttons of a {@link ReportPanel}: "Create report" shows a report of the installed
 * licenses, "Save..." writes it to a file.
 */
final class ReportController {

    private static final Logger reportLogger = Logger.getLogger("cxl.license.report");

    private final ReportPanel panel;

    ReportController(ReportPanel panel) {
        this.panel = panel;
        // The listeners keep the panel reference, so the controller lives as long as the panel's
        // buttons.
        panel.addCreateButtonListener(e -> panel.setReport(createReport()));
        panel.addSaveButtonListener(e -> saveReport());
    }

    private static String createReport() {
        LicenseReader reader = LicenseReader.getInstance();
        StringBuilder sb = new StringBuilder();
        sb.append(LicenseGUIConstants.Title.MAIN.getTitle()).append(" report, ")
                .append(LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"))).append("\n\n");
        // The value after "Software: " is empty when the host never called setSoftwareInformation.
        sb.append("Software: ").append(LicenseHandler.getInstance().getSoftwareInformation()).append('\n');
        sb.append("License folder: ").append(reader.getDefaultLicensePath()).append('\n');
        // This call also reads the license folder if its cache was cleared, so the license count
        // below matches these files.
        sb.append("License files read: ").append(reader.getFullLicensePath()).append('\n');
        sb.append("License server: ").append(LicenseManagerProperties.getInstance().getServer()).append('\n');
        List<License> licenses = LicenseProvider.getAvailableLicenses();
        sb.append("Installed licenses: ").append(licenses.size()).append('\n');
        for (License license : licenses) {
            sb.append('\n');
            // Fields appear in file order. The Status line is computed from today's date, so the
            // same license may show a different status on a later report. For example, one license
            // with Software and Licensee fields gives a blank line, those two lines and "Status:
            // Valid".
            for (Map.Entry<String, String> field : license.getFields().entrySet()) {
                sb.append(field.getKey()).append(": ").append(field.getValue()).append('\n');
            }
            sb.append("Status: ").append(license.getValidationState().getText()).append('\n');
        }
        return sb.toString();
    }

    private void saveReport() {
        // An empty area means no report was created yet, so one is made first and the saved file
        // is never empty.
        if (panel.getReport().isEmpty()) {
            panel.setReport(createReport());
        }
        JFileChooser chooser = new JFileChooser();
        // Proposes this name in the chooser's starting folder.
        chooser.setSelectedFile(new File("license-report.txt"));
        if (chooser.showSaveDialog(panel) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        File file = chooser.getSelectedFile();
        try {
            // Replaces an existing file of that name without asking.
            Files.writeString(file.toPath(), panel.getReport(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // Failures are logged and shown to the user rather than thrown out of the button
            // handler.
            reportLogger.log(Level.INFO, e, () -> "Cannot save report to " + file);
            JOptionPane.showMessageDialog(panel, "Cannot save the report: " + e, "Error", JOptionPane.ERROR_MESSAGE);
        }
    }
}

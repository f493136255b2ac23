/*
 * Lays out a title, a row holding the Create report and Save... buttons, and a read-only text area
 * for the report. It has no logic of its own: listeners are attached from outside, and the report
 * text is read and replaced through getReport and setReport.
 */
package beldetia.license.gui;

import com.jgoodies.forms.factories.Borders;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Page that shows a text report of the installed licenses; {@link ReportController} joins its
 * buttons.
 */
final class ReportPanel extends JPanel {

    private final JButton createButton = new JButton("Create report");
    private final JButton saveButton = new JButton("Save...");
    private final JTextArea reportArea = new JTextArea();

    ReportPanel() {
        setLayout(new BorderLayout());
        setBorder(Borders.TABBED_DIALOG);

        JPanel top = new JPanel(new BorderLayout());
        top.add(LicenseGUIUtil.createTitleLabel(LicenseGUIConstants.Title.REPORT.getTitle()), BorderLayout.NORTH);
        // Left-aligned, with no gap between the buttons and 8 pixels above and below the row.
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 8));
        createButton.setFont(LicenseGUIConstants.BASE_FONT);
        saveButton.setFont(LicenseGUIConstants.BASE_FONT);
        buttonPanel.add(createButton);
        buttonPanel.add(saveButton);
        top.add(buttonPanel, BorderLayout.SOUTH);
        add(top, BorderLayout.NORTH);

        reportArea.setEditable(false);
        // A monospaced font keeps the report's plain-text lines evenly spaced.
        reportArea.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
        add(new JScrollPane(reportArea), BorderLayout.CENTER);
    }

    void addCreateButtonListener(ActionListener listener) {
        createButton.addActionListener(listener);
    }

    void addSaveButtonListener(ActionListener listener) {
        saveButton.addActionListener(listener);
    }

    String getReport() {
        // Empty until the first setReport; the save handler uses this to tell whether a report
        // exists.
        return reportArea.getText();
    }

    void setReport(String report) {
        reportArea.setText(report);
        // Scrolls back to the top after the text is replaced.
        reportArea.setCaretPosition(0);
    }
}

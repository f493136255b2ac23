/*
 * Drives LicenseManagerGUI without a display. start() builds the GUI and its content panel; the
 * helpers find components by walking the Swing tree, call the private setLicenseFileLocation by
 * reflection to preview a file, and select tree nodes by title. Tests then check tables, cell
 * colours, tree icons, the panels for warnings and exceptions, the saved server settings, the
 * report, and hyperlinks. Dialogs throw HeadlessException here, and logged exceptions are caught
 * through handlers on named loggers. Each test starts with an empty license folder, and start()
 * comes after the files are written, so the GUI reads the folder in the state the test set up.
 */
package beldetia.license.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.license.LicenseException;
import beldetia.license.LicenseReader;
import beldetia.license.TestLicenses;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.HeadlessException;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.function.Predicate;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LicenseManagerGUITest {

    @TempDir
    Path dir;

    /**
     * Both fields are set by start() and replaced by each call to it.
     */
    private LicenseManagerGUI gui;
    private JPanel content;

    @BeforeEach
    void reset() throws Exception {
        TestLicenses.reset();
    }

    private void start() {
        gui = new LicenseManagerGUI();
        content = gui.createContentPanel();
    }

    /**
     * Depth-first search in pre-order; with visibleOnly an invisible component cuts off its whole
     * subtree, so only the page currently shown is searched.
     */
    private static <T extends Component> List<T> find(Component c, Class<T> type, Predicate<T> test, boolean visibleOnly) {
        List<T> found = new ArrayList<>();
        if (visibleOnly && !c.isVisible()) {
            return found;
        }
        if (type.isInstance(c) && test.test(type.cast(c))) {
            found.add(type.cast(c));
        }
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                found.addAll(find(child, type, test, visibleOnly));
            }
        }
        return found;
    }

    private JButton button(String text) {
        // Exact text match, hidden buttons included; get(0) takes the first in tree order and
        // throws if none matches.
        return find(content, JButton.class, b -> b.getText().equals(text), false).get(0);
    }

    /** @return the table of the page shown. */
    private JTable shownTable() {
        // Other pages' tables sit in invisible subtrees, so the first visible table is the one on
        // screen.
        return find(content, JTable.class, t -> true, true).get(0);
    }

    /**
     * The method is private, so it is called by reflection; the unwrapped cause is rethrown so a
     * HeadlessException from the error dialog reaches assertThrows as itself.
     */
    private void preview(Path file) throws Throwable {
        Method m = LicenseManagerGUI.class.getDeclaredMethod("setLicenseFileLocation", String.class);
        m.setAccessible(true);
        try {
            m.invoke(gui, file.toString());
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    /**
     * Every node whose user object equals the title is selected in turn; setSelectionPath replaces
     * the selection, so the last match in depth-first order stays selected.
     */
    private void select(String title) {
        DefaultMutableTreeNode root = (DefaultMutableTreeNode) gui.contentTree.getModel().getRoot();
        for (Object node : Collections.list(root.depthFirstEnumeration())) {
            if (((DefaultMutableTreeNode) node).getUserObject().equals(title)) {
                gui.contentTree.setSelectionPath(new TreePath(((DefaultMutableTreeNode) node).getPath()));
            }
        }
    }

    @Test
    void opensOnTheInstallerWithoutLicensesAndOnTheOverviewWithThem() throws Exception {
        start();
        // With no licenses installed, the GUI opens on the install page.
        assertEquals(LicenseGUIConstants.Title.LICENSE_INSTALL.getTitle(), gui.contentTree.getSelectionPath().getLastPathComponent().toString());
        TestLicenses.write(TestLicenses.folder(), "a.cxl", TestLicenses.license("Calculator", 100));
        // The reader must be cleared before the second start, or it would still report no
        // licenses.
        LicenseReader.getInstance().clear();
        start();
        assertEquals(LicenseGUIConstants.Title.LICENSE_OVERVIEW.getTitle(), gui.contentTree.getSelectionPath().getLastPathComponent().toString());
        assertEquals("Calculator", shownTable().getValueAt(0, 0));
    }

    @Test
    void previewListsTheLicensesToBeInstalledAndInstallAddsThem() throws Throwable {
        start();
        // Neither product is installed yet, so both rows of the preview are marked "To be
        // installed".
        Path file = TestLicenses.write(dir, "new.cxl", TestLicenses.license("Calculator", 100), TestLicenses.license("Unit Converter", 100));
        preview(file);
        JTable previewTable = shownTable();
        assertEquals(2, previewTable.getRowCount());
        assertEquals("To be installed", previewTable.getValueAt(1, 1));

        // The file is copied under its own name since nothing in the folder clashes, and the page
        // switches to the install overview, where the new licenses show as Valid.
        button("Install").doClick();
        assertTrue(Files.exists(TestLicenses.folder().resolve("new.cxl")));
        assertTrue(find(content, JLabel.class, l -> l.getText().equals(LicenseGUIConstants.Title.INSTALL_OVERVIEW.getTitle()), true).size() == 1);
        assertEquals("Unit Converter", shownTable().getValueAt(1, 0));
        assertEquals("Valid", shownTable().getValueAt(1, 1));
    }

    @Test
    void aBadFileOrAnEmptyPathGivesTheErrorDialog() throws Exception {
        start();
        // Install: the exception is logged, then the error dialog is shown.
        List<LogRecord> records = capture("cxl.license.install");
        // With no file chosen, Install logs the exception and then opens the error dialog, which
        // throws without a display.
        assertThrows(HeadlessException.class, button("Install")::doClick);
        assertTrue(records.get(0).getThrown().getMessage().contains("No license file"));
        Path bad = TestLicenses.write(dir, "bad.cxl", "no colon\n");
        // Previewing the bad file fails with a dialog too, and the later Install logs a second
        // record naming the line with no colon.
        assertThrows(HeadlessException.class, () -> preview(bad));
        assertThrows(HeadlessException.class, button("Install")::doClick);
        assertTrue(records.get(1).getThrown().getMessage().contains("Line 1"));
        // Nothing was installed, so the reader lists no license files.
        assertTrue(LicenseReader.getInstance().getFullLicensePath().isEmpty());
    }

    @Test
    void overviewColoursExpiredAndExpiringDates() throws Exception {
        // Four rows: expired yesterday, 10 days left, 100 days left, and a Unit Converter with no
        // Expiration Date and a support date in the past.
        TestLicenses.write(TestLicenses.folder(), "a.cxl", TestLicenses.license("Calculator", -1),
                TestLicenses.license("Calculator", 10), TestLicenses.license("Calculator", 100),
                "Software: Unit Converter\nSupport Expiration Date: 2020-01-01\n");
        start();
        JTable table = shownTable();
        assertEquals(4, table.getRowCount());
        Color red = new Color(0xf78181);
        // Column 4 holds the expiration date and column 5 the support date: expired dates get the
        // red colour, a date inside the 30-day window gets the other colour, and later dates stay
        // white.
        assertEquals(red, background(table, 0, 4));
        assertEquals(new Color(0xf7e652), background(table, 1, 4));
        assertEquals(Color.WHITE, background(table, 2, 4));
        assertEquals(Color.WHITE, background(table, 2, 5));
        assertEquals(red, background(table, 3, 5));
    }

    private static Color background(JTable table, int row, int column) {
        // prepareRenderer applies the renderer just as painting would, so the background read here
        // is the one shown.
        return table.prepareRenderer(table.getCellRenderer(row, column), row, column).getBackground();
    }

    @Test
    void productNodesListTheirLicensesAndShowTheirState() throws Exception {
        TestLicenses.write(TestLicenses.folder(), "a.cxl", TestLicenses.license("Calculator", 10),
                TestLicenses.license("Graph Plotter", 100), TestLicenses.license("Unit Converter", -1));
        start();
        // Selecting a product node limits the table to that product's licenses.
        select("Graph Plotter");
        assertEquals(1, shownTable().getRowCount());
        assertEquals("Graph Plotter", shownTable().getValueAt(0, 0));
        // About to expire gives the clock icon, valid gives the green one, and for the expired
        // product the icon's description is null.
        assertTrue(icon("Calculator").endsWith("clock16.png"));
        assertTrue(icon("Graph Plotter").endsWith("yes_green16.png"));
        assertNull(icon("Unit Converter"));
    }

    private String icon(String product) {
        JLabel label = (JLabel) gui.contentTree.getCellRenderer().getTreeCellRendererComponent(
                gui.contentTree, new DefaultMutableTreeNode(product), false, false, true, 0, false);
        return ((ImageIcon) label.getIcon()).getDescription();
    }

    @Test
    void expiryWarningAndExceptionPanelNameTheProduct() throws Exception {
        // With no license about to expire, there is no warning panel, so this gives null.
        assertNull(LicenseManagerGUI.getLicenseCheckPanel());
        String exceptionText = find(LicenseManagerGUI.getLicenseExceptionPanel(new LicenseException("Calculator", "none")),
                JEditorPane.class, p -> true, false).get(0).getText();
        // The exception panel's HTML names the product in bold and gives the license folder to put
        // a file in.
        assertTrue(exceptionText.contains("No license file was found for <b>Calculator</b>"), exceptionText);
        assertTrue(exceptionText.contains(TestLicenses.folder().toString()), exceptionText);

        TestLicenses.write(TestLicenses.folder(), "a.cxl", TestLicenses.license("Graph Plotter", 10));
        LicenseReader.getInstance().clear();
        // After a license inside the 30-day window is installed, the warning panel lists its
        // product on a line of its own, in size 11 type.
        StyledDocument doc = find(LicenseManagerGUI.getLicenseCheckPanel(), JTextPane.class, p -> true, false).get(0).getStyledDocument();
        assertEquals("Graph Plotter\n", doc.getText(0, doc.getLength()));
        assertEquals(11, StyleConstants.getFontSize(doc.getCharacterElement(0).getAttributes()));
    }

    @Test
    void applySavesTheServerSettings() throws Exception {
        start();
        LicenseServerPanel serverPanel = find(content, LicenseServerPanel.class, p -> true, false).get(0);
        // The first editable text field is the license key field; the spaces around the key are
        // trimmed before it is saved.
        find(serverPanel, JTextField.class, f -> f.isEditable(), false).get(0).setText(" KEY-1 ");
        button("Apply").doClick();
        Properties saved = new Properties();
        // Apply writes the settings under the user's home, in .beldetia/licensemanager.properties;
        // the server address keeps its default.
        try (Reader in = Files.newBufferedReader(Path.of(System.getProperty("user.home"), ".beldetia", "licensemanager.properties"))) {
            saved.load(in);
        }
        assertEquals("KEY-1", saved.getProperty("licenseKey"));
        assertEquals("https://license.examplesoft.example", saved.getProperty("server"));
    }

    @Test
    void reportListsTheInstalledLicensesWithTheirStatus() throws Exception {
        TestLicenses.write(TestLicenses.folder(), "a.cxl", TestLicenses.license("Calculator", -1));
        start();
        button("Create report").doClick();
        // The report is found as the text area containing "report"; it gives each installed file's
        // path, the license text, and the license's status.
        String report = find(content, JTextArea.class, a -> a.getText().contains("report"), false).get(0).getText();
        assertTrue(report.contains(TestLicenses.folder().resolve("a.cxl").toString()), report);
        assertTrue(report.contains("Software: Calculator\nLicensee: Test Ltd\n"), report);
        assertTrue(report.contains("Status: Expired"), report);
    }

    @Test
    void helpLinksAreHandedToTheDesktop() {
        start();
        List<LogRecord> records = capture("cxl.license.general");
        JTextPane help = find(content, JTextPane.class, p -> p.getText().contains("mailto:sales@vendor.example"), false).get(0);
        // An ACTIVATED event is what makes the pane's listener try to open the link.
        help.fireHyperlinkUpdate(new HyperlinkEvent(help, HyperlinkEvent.EventType.ACTIVATED, null, "mailto:sales@vendor.example"));
        // Headless, there is no desktop: the handler logs that the link could not be opened.
        assertTrue(records.get(0).getMessage().contains("mailto:sales@vendor.example"));
    }

    /**
     * The handler collects every record the named logger publishes from this call onward, so
     * indexes in a test count only records logged after its capture call.
     */
    private static List<LogRecord> capture(String loggerName) {
        List<LogRecord> records = new ArrayList<>();
        Logger.getLogger(loggerName).addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                records.add(record);
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return records;
    }
}

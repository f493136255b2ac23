package beldetia.license.gui;

import beldetia.license.License;
import beldetia.license.LicenseProvider;
import beldetia.license.LicenseValidationState;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;

/**
 * Creators of JTables displaying licence information: overview-, license- and install tables.
 *
 */
public class LicenseDescriptionGUIFactory {

    /**
     * Column order must match the order of values in getRowVector. Indexes 1, 4 and 5 are also
     * used directly for the status text and cell colouring.
     */
    private static final String[] COLUMN_NAMES = {
        "Software", "Status", "License Term", "Licensee",
        "Expiration Date", "Support Expiration Date",
        "Restriction", "Number of Users", "Comment" };

    private final Font baseFont;

    /**
     * Set by createLicenseTable. updateLicenseTable reuses it, so that method must be called
     * first.
     */
    private JTable licenseTable;
    /**
     * Set by createLicenseOverviewTable. The no-argument updateLicenseOverviewTable refreshes it,
     * so that method must be called first.
     */
    private JTable licenseOverviewTable;

    /**
     * Creates instance with base font for JTables.
     *
     * @param baseFont Base font for displaying license descriptions.
     */
    public LicenseDescriptionGUIFactory(Font baseFont) {
        this.baseFont = baseFont;
    }

    /**
     * Creates a table to display license information for a given product.
     *
     *
     * @param product Name of the product the license check is requested for.
     * @return Non-editable table with rows containing license
     * information.
     */
    public JTable createLicenseTable(String product) {
        // Each call replaces the stored table, so updateLicenseTable refreshes only the most
        // recently created one.
        licenseTable = createOverviewTable(true);
        Collection<License> licenses = LicenseProvider.getAvailableLicenses(product);
        updateLicenseOverviewTable(licenses, licenseTable);
        return licenseTable;
    }

    /**
     * Updates contents of the license table with the licenses of the given product.
     */
    public void updateLicenseTable(String product) {
        final Collection<License> licenses = LicenseProvider.getAvailableLicenses(product);
        updateLicenseOverviewTable(licenses, licenseTable);
    }

    /**
     * Creates a non-editable table to display license information for all installed licenses.
     *
     * @return Non-editable table of all installed (and recognized) licenses.
     */
    public JTable createLicenseOverviewTable() {
        licenseOverviewTable = createOverviewTable(true);
        updateLicenseOverviewTable();
        return licenseOverviewTable;
    }

    /**
     * Creates a non-editable table of installed licenses.
     *
     * @param installedLicenses List of installed licenses.
     *
     * @return Non-editable table containing a row for each installed license.
     */
    public JTable createInstallOverviewTable(Collection<License> installedLicenses) {
        // Not kept in a field and built without the footnote marker. The caller refreshes it by
        // passing it explicitly to updateLicenseOverviewTable.
        JTable installOverviewTable = createOverviewTable(false);
        updateLicenseOverviewTable(installedLicenses, installOverviewTable);
        return installOverviewTable;
    }

    /**
     * Builds an empty read-only table with the shared columns. With withFootnote the expiration
     * header becomes "Expiration Date *".
     */
    private JTable createOverviewTable(boolean withFootnote) {

        JTable overviewTable = new JTable();

        // The model must be a ColoredDefaultTableModel, because the renderer and
        // updateLicenseOverviewTable cast to it.
        DefaultTableModel tmodel = new ColoredDefaultTableModel() {

            @Override
            public boolean isCellEditable(int rowIndex, int columnIndex) {
                return false;
            }

            // Reporting String for every column makes JTable use the String renderer registered
            // below for all cells.
            @Override
            public Class<String> getColumnClass(int columnIndex) {
                return String.class;
            }
        };

        // Cloned so the footnote marker does not change the static array used by later tables.
        String[] colNames = COLUMN_NAMES.clone();
        if (withFootnote) {
            colNames[4] = colNames[4] + " *";
        }

        tmodel.setColumnIdentifiers(colNames);
        overviewTable.setModel(tmodel);
        overviewTable.setFont(baseFont);

        // Columns 7 and 8 keep the default width.
        overviewTable.getColumnModel().getColumn(0).setPreferredWidth(150);
        overviewTable.getColumnModel().getColumn(1).setPreferredWidth(50);
        overviewTable.getColumnModel().getColumn(2).setPreferredWidth(120);
        overviewTable.getColumnModel().getColumn(3).setPreferredWidth(120);
        overviewTable.getColumnModel().getColumn(4).setPreferredWidth(120);
        overviewTable.getColumnModel().getColumn(5).setPreferredWidth(120);
        overviewTable.getColumnModel().getColumn(6).setPreferredWidth(80);

        overviewTable.setDefaultRenderer(String.class, new ColouredMultiLineCellRenderer());

        // Tripled so wrapped text can show on several lines, e.g. a 16 pixel row becomes 48.
        overviewTable.setRowHeight(overviewTable.getRowHeight() * 3);

        return overviewTable;
    }

    /**
     * Values must follow COLUMN_NAMES order, one per column.
     */
    private Vector<String> getRowVector(License lic) {
        Vector<String> v = new Vector<>();
        v.add(lic.getSoftware());
        v.add(lic.getValidationState().getText());
        v.add(lic.getLicenseTerm());
        v.add(lic.getLicensee());
        v.add(lic.getExpirationDate());
        v.add(lic.getSupportExpirationDate());
        v.add(lic.getRestrictions());
        v.add(lic.getLicensedUnitCount());
        v.add(lic.getFieldValue("Comment"));
        return v;
    }

    /**
     * Updates contents of the license overview table with installed licenses.
     */
    public void updateLicenseOverviewTable() {
        updateLicenseOverviewTable(LicenseProvider.getAvailableLicenses(), licenseOverviewTable);
    }

    /**
     * Updates contents of the given license overview table with given list of
     * licenses.
     *
     * @param licenses Licenses to be shown.
     * @param table JTable to be updated.
     */
    public void updateLicenseOverviewTable(Collection<License> licenses, JTable table) {
        // Only tables built by createOverviewTable have this model; any other table throws
        // ClassCastException here.
        ColoredDefaultTableModel model = (ColoredDefaultTableModel) table.getModel();
        // Rows change through the data vector directly, so the model fires no change events. The
        // revalidate and repaint below redraw the table.
        model.getDataVector().clear();
        // Colours are keyed by row index, so they are cleared with the rows; otherwise old
        // highlights would land on new rows.
        model.clearColoring();
        for (License lic : licenses) {
            Vector<String> licenseData = getRowVector(lic);
            model.getDataVector().add(licenseData);
            // yyyy-MM-dd strings sort in date order, so compareTo below acts as a date comparison
            // when the license uses the same format.
            String currentDate = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
            String supportExpirationDate = lic.getSupportExpirationDate();
            // The row just appended is the last one.
            int currentRow = model.getRowCount() - 1;
            // column 5: support expiration date, column 4: expiration date
            if (supportExpirationDate.compareTo(currentDate) < 0) {
                model.setBackgroundColor(currentRow, 5, ColoredDefaultTableModel.ERROR_COLOR);
            }
            // The expiration column colour comes from the validation state, not from a date
            // comparison: red when expired, yellow when about to expire.
            if (lic.getValidationState() == LicenseValidationState.EXPIRED) {
                model.setBackgroundColor(currentRow, 4, ColoredDefaultTableModel.ERROR_COLOR);
            } else if (lic.getValidationState() == LicenseValidationState.ABOUT_TO_EXPIRE) {
                model.setBackgroundColor(currentRow, 4, ColoredDefaultTableModel.SOON_TO_BE_EXPIRED);
            }
        }
        table.setModel(model);
        table.revalidate();
        table.repaint();
    }

    /**
     * Modifies a license table to display a custom license status, instead of
     * the official one.
     *
     * @param table JTable to be updated.
     * @param state Custom status text to be shown.
     */
    public void setCustomLicenseState(JTable table, String state) {
        // Edits rows in place and leaves colours untouched. A later updateLicenseOverviewTable
        // rebuilds the rows and restores the official status.
        DefaultTableModel model = (DefaultTableModel) table.getModel();
        Vector<Vector> rows = model.getDataVector();
        for (Vector rowVector : rows) {
            // The int literal selects remove(int index). add(1, ...) then puts the new text back
            // at the status position, so later columns do not shift.
            rowVector.remove(1);
            rowVector.add(1, state);
        }
        table.setModel(model);
        table.revalidate();
        table.repaint();
    }

    /**
     * A special cell renderer for license tables:
     * <ul>
     * <li>long texts are shown in a multi-line cell, unlike normal
     * DefaultTableCellRenderer
     * <li>cell colour is read from color map in table model
     * </ul>
     */
    private static class ColouredMultiLineCellRenderer extends JTextArea implements TableCellRenderer {

        /**
         * Word wrapping gives multi-line cells. Opacity is needed for the per-cell background to
         * be painted.
         */
        ColouredMultiLineCellRenderer() {
            this.setLineWrap(true);
            this.setWrapStyleWord(true);
            this.setOpaque(true);
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            // A fresh default renderer is used only to get the border JTable would show for
            // selection and focus. The background always comes from the model below.
            Component defaultRenderer = new DefaultTableCellRenderer().getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            if (defaultRenderer instanceof JComponent) {
                setBorder(((JComponent) defaultRenderer).getBorder());
            }
            // A null cell shows as empty text.
            setText(value == null ? "" : value.toString());

            // This renderer works only in tables whose model is a ColoredDefaultTableModel.
            ColoredDefaultTableModel model = (ColoredDefaultTableModel) table.getModel();
            setBackground(model.getBackgroundColor(row, column));

            return this;
        }
    }

    /**
     * Keeps track of cell colours: gives the colour of cell indexed by
     * row/column, or default if none was set.
     */
    private static class ColoredDefaultTableModel extends DefaultTableModel {

        /**
         * Used to index a cell of the table
         */
        private static record Cell(int row, int column) {
        }

        // background colour for alerting cells: light red
        private static final Color ERROR_COLOR = new Color(0xf78181);
        // background colour for warning cells: yellow
        private static final Color SOON_TO_BE_EXPIRED = new Color(0xf7e652);
        // default colour for background: white
        private static final Color DEFAULT_COLOR = Color.WHITE;

        // keeps track of cell colours
        private final transient Map<Cell, Color> cellColors = new HashMap<>();

        /**
         * Gives background colour of given cell, or default if none was set.
         *
         * @param row row index of the cell
         * @param column column index of the cell
         * @return background colour of the cell
         */
        public Color getBackgroundColor(int row, int column) {
            Color color = cellColors.get(new Cell(row, column));
            return color == null ? DEFAULT_COLOR : color;
        }

        /**
         * Sets background colour of given cell.
         *
         * @param row row index of the cell
         * @param column column index of the cell
         * @param color background colour to be set
         */
        public void setBackgroundColor(int row, int column, Color color) {
            // Setting the same cell again replaces its colour. Indexes are not checked against the
            // table size.
            cellColors.put(new Cell(row, column), color);
        }

        /**
         * Clears all background colour settings, and leaves plain white for
         * all cells.
         */
        public void clearColoring() {
            cellColors.clear();
        }
    }
}

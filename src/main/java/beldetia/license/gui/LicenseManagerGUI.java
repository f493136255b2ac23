/*
 * Builds a Swing license manager in which a tree of section titles on the left picks which card a
 * CardLayout panel shows on the right. Some selections show a prebuilt card, while the overview
 * and per-product selections first refresh their tables. The tree, card panel and card map must
 * all exist before the first tree selection, because the selection listener reads the card panel's
 * layout and the map. A license file path, chosen with the file chooser or given at startup, fills
 * a preview table; the Install button passes the same path to LicenseManagerTool.install,
 * refreshes LicenseHandler and adds an install overview card. Static helpers wrap the content in a
 * frame or dialog, warn about licenses near expiry, and build an HTML panel describing a license
 * problem for one product.
 */
package beldetia.license.gui;

import beldetia.license.License;
import beldetia.license.LicenseException;
import beldetia.license.LicenseExceptionHandler;
import beldetia.license.LicenseHandler;
import beldetia.license.LicenseManagerTool;
import beldetia.license.LicenseProcessingException;
import beldetia.license.LicenseProvider;
import beldetia.license.LicenseReader;
import beldetia.license.LicenseValidationState;
import beldetia.license.gui.LicenseGUIConstants.Title;

import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.filechooser.FileFilter;
import javax.swing.text.BadLocationException;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;

/**
 * Each instance owns its own tree, cards, card map and file chooser, and the static factories
 * create a fresh instance for every window, so no panel is shared between windows.
 */
public final class LicenseManagerGUI {

	/**
	 * Used for install errors, expiry notes and icon loading failures; the lambda overloads build
	 * the message text only when the level is enabled.
	 */
	private static final Logger installLogger = Logger.getLogger("cxl.license.install");

	private static final String installInstructionText = "Specify the location of the license file and press the \"Install\" button.";
	private static final String dragAndDropText = "You can also drag and drop the license file to the input box.";
	private static final String toBeInstalledText = "The following licenses will be installed by pressing the \"Install\" button.";
	private static final String aboutToExpireText = "The licenses below are about to expire:";
	private static final String licensePathText = "Licenses are read from:";
	private static final String defaultLocationText = "Default license file location:";

	/**
	 * Classpath resource paths. LICENSE_ICON is resolved with Class.getResource for the window
	 * icon, and the others are loaded by the tree renderer.
	 */
	private static final String LICENSE_ICON = "/com/beldetia/icons/common/licensekey16.png";
	private static final String YES_ICON = "/com/beldetia/icons/common/yes_green16.png";
	private static final String TABLE_ICON = "/com/beldetia/icons/tables/table16.png";
	private static final String REPORT_ICON = "/com/beldetia/icons/common/info16.png";
	private static final String HELP_ICON = "/com/beldetia/icons/common/help16.png";
	private static final String CLOCK_ICON = "/com/beldetia/icons/common/clock16.png";
	private static final String FILE_ICON = "/com/beldetia/icons/common/new_document16.png";
	private static final String GLOBE_ICON = "/com/beldetia/icons/common/globe16.png";

	/**
	 * A null panel field means that panel has not been built yet. The create... methods build it
	 * on first use and later only refresh its tables through guiFactory.
	 */
	private JPanel overviewPanel;
	private JPanel licPanel;
	private JPanel installOverviewPanel;
	private JPanel licenseServerPanel;
	private JPanel cardPanel;
	private JPanel ilfPanel;
	private JPanel reportPanel;
	private JPanel helpPanel;

	/**
	 * One chooser is reused for every Browse click, so its two filters and the folder last browsed
	 * are kept between openings.
	 */
	private final JFileChooser licenseFileChooser;
	/**
	 * Holds the path that both the preview and the Install button read; set by typing, by Browse,
	 * or by the startup argument.
	 */
	private JTextField licenseFilePath;
	/**
	 * Only the overview construction assigns this field, so the refresh branch of
	 * createLicenseOverviewPanel depends on the overview having been built first.
	 */
	private JTextField licensePathTextField;
	/**
	 * Preview table of the licenses in the chosen file, refilled by setLicenseFileLocation and
	 * emptied by clearLicenseFileLocation.
	 */
	private JTable licenseContentsTable;
	/**
	 * One constraints object is reused for every FormLayout placement in this class.
	 */
	CellConstraints cc;
	LicenseDescriptionGUIFactory guiFactory;
	JTree contentTree;
	/**
	 * Keys are tree node titles. Titles missing from the map fall through to the overview branch
	 * or to the per-product branch of the selection listener.
	 */
	HashMap<String, LicenseGUIConstants.Cards> cardMap;

	/**
	 * Only the helpers are built here; the tree model, cards and map are filled later by
	 * createContentPanel.
	 */
	public LicenseManagerGUI(){
		cc = new CellConstraints();
		guiFactory = new LicenseDescriptionGUIFactory(LicenseGUIConstants.BASE_FONT);
		contentTree = new JTree();
		cardMap = new HashMap<String, LicenseGUIConstants.Cards>();
		licenseFileChooser = new JFileChooser();
		licenseFileChooser.setMultiSelectionEnabled(false);
		// Extension matching ignores case, so "KEY.DAT" passes the dat filter.
		addFileFilter(licenseFileChooser, "dat", "Old Beldetia License Files (*.dat)");
		addFileFilter(licenseFileChooser, "cxl", "Beldetia License Files (*.cxl)");
	}

	/**
	 * Convenience entry that returns the whole split-pane content without a window around it.
	 */
	public static JPanel createLicenseManagerPanel(){
		return new LicenseManagerGUI().createContentPanel();
	}

	/**
	 * Returns null when no product is about to expire, so callers can skip showing anything.
	 * Otherwise it returns a warning label above a read-only, transparent text pane listing one
	 * product per line. For example, with products [A, B, C] where only B is flagged by
	 * LicenseReader, the pane text is "B\n".
	 */
	public static JPanel getLicenseCheckPanel() {
		List<String> products = LicenseHandler.getInstance().getProductList(true);
		List<String> expires = new ArrayList<>();
		for (String product : products) {
			if (LicenseReader.getInstance().isAboutToExpire(product)) {
				installLogger.fine(() -> product + " expire soon.");
				expires.add(product);
			}
		}
		if (expires.isEmpty()) return null;
		JPanel panel = new JPanel();
		JLabel warningLabel = new JLabel(aboutToExpireText);
		warningLabel.setBorder(new EmptyBorder(0, 0, 15, 0));
		panel.setLayout(new BorderLayout());
		panel.add(warningLabel, BorderLayout.NORTH);
		JTextPane licensePane = new JTextPane();
		StyledDocument doc = licensePane.getStyledDocument();
		// The style is registered under "base" and fetched by that name when each line is
		// inserted.
		Style baseStyle = doc.addStyle("base", null);
		StyleConstants.setFontFamily(baseStyle, "Tahoma");
		StyleConstants.setFontSize(baseStyle, 11);
		for (String expire : expires) {
			try {
				// Inserting at the current length appends. A failed insert is logged and only that
				// product is left out; the rest are still listed.
				doc.insertString(doc.getLength(), expire + "\n", doc.getStyle("base"));
			} catch (BadLocationException ble) {
				installLogger.log(Level.INFO, ble, () -> "Expire can not be inserted to document. Expire: " + expire);
			}
		}
		licensePane.setEditable(false);
		licensePane.setOpaque(false);
		panel.add(licensePane, BorderLayout.CENTER);
		return panel;
	}

	/**
	 * Shows a warning message about the expiring licenses (if there are).
	 */
	public static void doLicenseCheck(Component parent) {
		JPanel panel = getLicenseCheckPanel();
		// Nothing to warn about, so no dialog; otherwise showMessageDialog blocks until the user
		// closes it.
		if (panel == null) return;
		JOptionPane.showMessageDialog(parent, panel, "Warning", JOptionPane.WARNING_MESSAGE);
	}

	/**
	 * The three builders run in this order because setSelectionRow below fires
	 * contentTreeValueChanged, which casts cardPanel's layout and reads cardMap. With the root
	 * hidden, row 0 is the install section and row 2 is the overview, since the product node
	 * starts collapsed. So with any available license the window opens on the overview, and
	 * otherwise it opens on the installer.
	 */
	public JPanel createContentPanel(){
		createContentTree();
		createCardPanel();
		createCardMap();
		if (!LicenseProvider.getAvailableLicenses().isEmpty()){
			contentTree.setSelectionRow(2);
		}else{
			contentTree.setSelectionRow(0);
		}

		JPanel contentPanel = new JPanel();
		JSplitPane splitPane = new JSplitPane();
		JScrollPane treeScrollPane = new JScrollPane();

		contentPanel.setLayout(new BorderLayout());

		splitPane.setContinuousLayout(true);
		// The tree side starts 250 pixels wide and cannot be dragged narrower than the scroll
		// pane's 200-pixel minimum.
		splitPane.setDividerLocation(250);
		treeScrollPane.setViewportView(contentTree);
		treeScrollPane.setMinimumSize(new Dimension(200, 100));
		splitPane.setLeftComponent(treeScrollPane);
		splitPane.setRightComponent(cardPanel);

		contentPanel.add(splitPane, BorderLayout.CENTER);

		return contentPanel;
	}

	/**
	 * The root is hidden, so its children appear as top-level rows, and showing root handles keeps
	 * the expand toggle for the product node.
	 */
	public void createContentTree(){
		contentTree.setModel(new DefaultTreeModel(createTreeNode(Title.MAIN.getTitle())));
		contentTree.setRootVisible(false);
		contentTree.setShowsRootHandles(true);
		contentTree.addTreeSelectionListener(this::contentTreeValueChanged);
		contentTree.setCellRenderer(new TreeRenderer());
		contentTree.setFont(LicenseGUIConstants.BASE_FONT);
		contentTree.setBorder(new EmptyBorder(4, 4, 4, 4));
	}

	/**
	 * Resulting order under the root: install, server, overview, product licenses, report, help.
	 * The product node lists getProductList(false) entries and ends with a Plugins node holding
	 * getPluginList entries. The row indexes used in createContentPanel depend on the first three
	 * entries keeping this order.
	 */
	private DefaultMutableTreeNode createTreeNode(String title){
		DefaultMutableTreeNode root = new DefaultMutableTreeNode(title);
		root.add(new DefaultMutableTreeNode(LicenseGUIConstants.Title.LICENSE_INSTALL.getTitle()));
		root.add(new DefaultMutableTreeNode(LicenseGUIConstants.Title.LICENSE_SERVER.getTitle()));
		root.add(new DefaultMutableTreeNode(LicenseGUIConstants.Title.LICENSE_OVERVIEW.getTitle()));
		DefaultMutableTreeNode productsNode = new DefaultMutableTreeNode(LicenseGUIConstants.Title.PRODUCT_LICENSE.getTitle());
		List<String> products = LicenseHandler.getInstance().getProductList(false);
		List<String> plugins = LicenseHandler.getInstance().getPluginList();
		for (String product: products){
			productsNode.add(new DefaultMutableTreeNode(product));
		}
		DefaultMutableTreeNode pluginsNode = new DefaultMutableTreeNode(LicenseGUIConstants.Title.PLUGINS.getTitle());
		for (String plugin: plugins){
			pluginsNode.add(new DefaultMutableTreeNode(plugin));
		}
		productsNode.add(pluginsNode);
		root.add(productsNode);
		root.add(new DefaultMutableTreeNode(LicenseGUIConstants.Title.REPORT.getTitle()));
		root.add(new DefaultMutableTreeNode(LicenseGUIConstants.Title.HELP.getTitle()));
		return root;
	}

	/**
	 * Both folder titles map to the blank card. The overview title and product names are left out
	 * so that selecting them goes through the branches that refresh their tables before showing
	 * them.
	 */
	private void createCardMap(){
		cardMap.put(LicenseGUIConstants.Title.LICENSE_SERVER.getTitle(), LicenseGUIConstants.Cards.LICENSE_SERVER_CARD);
		cardMap.put(LicenseGUIConstants.Title.LICENSE_INSTALL.getTitle(), LicenseGUIConstants.Cards.LICENSE_INSTALLER_CARD);
		cardMap.put(LicenseGUIConstants.Title.PRODUCT_LICENSE.getTitle(), LicenseGUIConstants.Cards.PRODUCT_LICENSE_CARD);
		cardMap.put(LicenseGUIConstants.Title.PLUGINS.getTitle(), LicenseGUIConstants.Cards.PRODUCT_LICENSE_CARD);
		cardMap.put(LicenseGUIConstants.Title.REPORT.getTitle(), LicenseGUIConstants.Cards.REPORT_CARD);
		cardMap.put(LicenseGUIConstants.Title.HELP.getTitle(), LicenseGUIConstants.Cards.HELP_CARD);
	}

	/**
	 * Only the last selected node counts, and deselection gives null, which leaves the current
	 * card showing. Example: selecting a product node "X", which is in neither the map nor equal
	 * to the overview title, calls createLicensePanel("X"), which refills the shared license
	 * table, and then shows LICENSE_CARD.
	 */
	private void contentTreeValueChanged(TreeSelectionEvent e) {
	   DefaultMutableTreeNode node = (DefaultMutableTreeNode)contentTree.getLastSelectedPathComponent();
	   if (node == null){
		   return;
	   }
	   CardLayout cl = (CardLayout) cardPanel.getLayout();
	   LicenseGUIConstants.Cards card = cardMap.get(node.getUserObject().toString());
	   if (card != null){
		   cl.show(cardPanel, card.getName());
	   }else if (node.getUserObject().equals(LicenseGUIConstants.Title.LICENSE_OVERVIEW.getTitle())){
		   createLicenseOverviewPanel();
		   cl.show(cardPanel, LicenseGUIConstants.Cards.LICENSE_OVERVIEW_CARD.getName());
	   }else{
		   createLicensePanel(node.getUserObject().toString());
		   cl.show(cardPanel, LicenseGUIConstants.Cards.LICENSE_CARD.getName());
	   }
	}

	/**
	 * Every panel is built before cardPanel exists. The blank panel is added first, so CardLayout
	 * shows it until the initial tree selection switches cards. The license panel starts with a
	 * null product and is refilled per product later.
	 */
	public void createCardPanel(){
		JPanel emptyPanel = new JPanel();
		createLicenseServerPanel();
		createLicenseInstallerPanel();
		createLicensePanel(null);
		createLicenseOverviewPanel();
		createReportPanel();
		createHelpPanel();
		cardPanel = new JPanel();
		cardPanel.setMinimumSize(new Dimension(300, 240));
		cardPanel.setLayout(new CardLayout(1, 1));
		cardPanel.add(emptyPanel, LicenseGUIConstants.Cards.PRODUCT_LICENSE_CARD.getName());
		cardPanel.add(licenseServerPanel, LicenseGUIConstants.Cards.LICENSE_SERVER_CARD.getName());
		cardPanel.add(ilfPanel, LicenseGUIConstants.Cards.LICENSE_INSTALLER_CARD.getName());
		cardPanel.add(licPanel, LicenseGUIConstants.Cards.LICENSE_CARD.getName());
		cardPanel.add(overviewPanel, LicenseGUIConstants.Cards.LICENSE_OVERVIEW_CARD.getName());
		cardPanel.add(helpPanel, LicenseGUIConstants.Cards.HELP_CARD.getName());
		cardPanel.add(reportPanel, LicenseGUIConstants.Cards.REPORT_CARD.getName());
	}

	/**
	 * Built once. Apply saves the server settings, clears the reader, refreshes the handler and
	 * rebuilds the overview table. The tree is only revalidated, so its nodes, which
	 * createTreeNode fixes, stay as they were.
	 */
	private void createLicenseServerPanel() {
		if (licenseServerPanel == null) {
			LicenseServerPanel panel = new LicenseServerPanel();
			licenseServerPanel = panel;
			panel.addApplyButtonListener(e -> {
				panel.saveSettings();
				LicenseReader.getInstance().clear();
				LicenseHandler.getInstance().refresh();
				createLicenseOverviewPanel();
				contentTree.revalidate();
			});
		}
	}

	private void createReportPanel(){
		if (reportPanel == null){
			// The controller is given the new panel and is not stored in any field here.
			reportPanel = new ReportPanel();
			new ReportController((ReportPanel)reportPanel);
		}
	}

	private void createHelpPanel(){
		if (helpPanel == null){
			helpPanel = new HelpPanel();
		}
	}

	/**
	 * The first call builds the panel for the given product; later calls only refill its existing
	 * table through guiFactory.
	 */
	public void createLicensePanel(String product){
		if (licPanel == null){
			licPanel = constructLicensePanel(product);
		}else{
			guiFactory.updateLicenseTable(product);
		}
	}

	/**
	 * Besides refilling the table, the refresh branch rereads the full license path, because that
	 * text field is set only when the panel is built.
	 */
	public void createLicenseOverviewPanel(){
		if (overviewPanel == null){
			overviewPanel = constructLicenseOverviewPanel();
		}else{
			guiFactory.updateLicenseOverviewTable();
			licensePathTextField.setText(LicenseReader.getInstance().getFullLicensePath());
		}
	}

	/**
	 * Row 1 holds the title, row 2 stays empty as a gap, row 3 holds the growing table and row 4
	 * the footnote. Each component spans both columns, with the first column acting as a 4dlu
	 * margin.
	 */
	public JPanel constructLicensePanel(String product){
		licPanel = new JPanel();
		licPanel.setBorder(Borders.TABBED_DIALOG);
		licPanel.setLayout(new FormLayout(
			"left:4dlu, default:grow",
			"pref, top:default, fill:pref:grow, default"));

		JLabel titleLabel = LicenseGUIUtil.createTitleLabel(Title.PRODUCT_LICENSE.getTitle());
		licPanel.add(titleLabel, cc.xywh(1, 1, 2, 1));

		JTable licenseTable = guiFactory.createLicenseTable(product);
		// With auto-resize off the columns keep their own widths and the scroll pane scrolls
		// sideways instead of squeezing them; the 960x500 preferred size drives the packed window
		// size.
		licenseTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

		JScrollPane scrollPane = new JScrollPane();
		scrollPane.setViewportView(licenseTable);
		scrollPane.setPreferredSize(new Dimension(960, 500));
		licPanel.add(scrollPane, cc.xywh(1, 3, 2, 1));

		JTextArea footnote = getExpirationDateFootnote();
		licPanel.add(footnote, cc.xywh(1, 4, 2, 1));

		return licPanel;
	}

	/**
	 * Labels go in column 1, 24-pixel struts in column 2 and read-only fields in the growing
	 * column 3. Rows 4 and 8 are vertical struts, row 9 holds the growing table and row 10 the
	 * footnote, while rows 2, 5 and 6 stay empty.
	 */
	public JPanel constructLicenseOverviewPanel(){
		overviewPanel = new JPanel();
		overviewPanel.setBorder(Borders.TABBED_DIALOG);
		overviewPanel.setLayout(new FormLayout(
			"default, left:default, max(pref;150dlu):grow",
			"default, top:default, default, top:default, default, top:default, min(default;100dlu), top:default, fill:default:grow, default"));

		JLabel titleLabel = LicenseGUIUtil.createTitleLabel(Title.LICENSE_OVERVIEW.getTitle());
		overviewPanel.add(titleLabel, cc.xywh(1, 1, 3, 1));

		JLabel defaultLocationLabel = new JLabel();
		defaultLocationLabel.setText(defaultLocationText);
		defaultLocationLabel.setFont(LicenseGUIConstants.BASE_FONT);
		overviewPanel.add(defaultLocationLabel, cc.xy(1,3));

		// The default path is read once here and never refreshed, unlike the full license path
		// field below.
		JTextField defaultLocationTextField = new JTextField(LicenseReader.getInstance().getDefaultLicensePath());
		defaultLocationTextField.setEditable(false);
		overviewPanel.add(defaultLocationTextField, cc.xy(3, 3));

		JLabel licensePathLabel = new JLabel();
		licensePathLabel.setText(licensePathText);
		licensePathLabel.setFont(LicenseGUIConstants.BASE_FONT);
		overviewPanel.add(licensePathLabel, cc.xy(1,7));

		licensePathTextField = new JTextField(LicenseReader.getInstance().getFullLicensePath());
		licensePathTextField.setEditable(false);
		overviewPanel.add(licensePathTextField, cc.xy(3, 7));

		overviewPanel.add(Box.createHorizontalStrut(24), cc.xy(2, 3));
		overviewPanel.add(Box.createHorizontalStrut(24), cc.xy(2, 7));
		overviewPanel.add(Box.createVerticalStrut(8), cc.xywh(1, 4, 3, 1));
		overviewPanel.add(Box.createVerticalStrut(12), cc.xywh(1, 8, 3, 1));

		JTable licenseOverviewTable = guiFactory.createLicenseOverviewTable();
		licenseOverviewTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

		JScrollPane scrollPane = new JScrollPane();
		scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
		scrollPane.setViewportView(licenseOverviewTable);
		overviewPanel.add(scrollPane, cc.xywh(1, 9, 3, 1));

		JTextArea footnote = getExpirationDateFootnote();
		overviewPanel.add(footnote, cc.xywh(1, 10, 3, 1));
		return overviewPanel;
	}

	/**
	 * A new text area is built on each call because a Swing component can sit in only one parent,
	 * and both the license panel and the overview panel show this footnote.
	 */
	private static JTextArea getExpirationDateFootnote() {
		JTextArea footnote = new JTextArea();
		footnote.setText(
				"* Note: when using license key, \"Expiration date\" does not reflect the actual license term expiration, but expiry of the local temporary license lease issued by the license server instead. It will renew continuously over the actual license term while the device is able to connect to the license server (requires internet connection).");
		footnote.setFont(LicenseGUIConstants.BASE_FONT);
		footnote.setEditable(false);
		footnote.setLineWrap(true);
		footnote.setWrapStyleWord(true);
		footnote.setOpaque(false);
		footnote.setBorder(new EmptyBorder(10, 0, 5, 0));
		return footnote;
	}

	/**
	 * Unlike the other builders this one is not guarded by a null check and replaces ilfPanel on
	 * each call; createCardPanel calls it once. Row 3 holds the bold instruction, row 7 the label,
	 * the field in growing column 4 and the buttons in column 6, row 9 the drag-and-drop hint, row
	 * 11 the caption and row 13 the preview table.
	 */
	public void createLicenseInstallerPanel() {
		ilfPanel = new JPanel();
		ilfPanel.setBorder(Borders.TABBED_DIALOG);
		JLabel licenseFileLabel = new JLabel("License file:");
		licenseFileLabel.setFont(LicenseGUIConstants.BASE_FONT);
		licenseFilePath = new JTextField();
		JButton browseButton = new JButton();
		JButton installButton = new JButton();

		ilfPanel.setLayout(new FormLayout(
			"4dlu, max(pref;45dlu), "
			+ "left:default, max(pref;60dlu):grow, left:default, default",
			"fill:pref, top:default, "
			+ "fill:pref, top:default, "
			+ "fill:pref, top:default, "
			+ "fill:pref, top:default, "
			+ "fill:pref, top:default, "
			+ "fill:pref, top:default, "
			+ "fill:pref:grow"));

		JLabel titleLabel = LicenseGUIUtil.createTitleLabel(Title.LICENSE_INSTALL.getTitle());
		ilfPanel.add(titleLabel, cc.xywh(1, 1, 6, 1));

		JTextArea instructionTextArea = LicenseGUIUtil.createSimpleTextArea(installInstructionText);
		instructionTextArea.setFont(LicenseGUIConstants.BASE_FONT.deriveFont(Font.BOLD));
		JTextArea dragAndDropTextArea = LicenseGUIUtil.createSimpleTextArea(dragAndDropText);
		ilfPanel.add(instructionTextArea, cc.xywh(1, 3, 6, 1));
		ilfPanel.add(Box.createVerticalStrut(4), cc.xywh(1, 4, 6, 1));

		ilfPanel.add(licenseFileLabel, cc.xywh(1, 7, 2, 1));
		ilfPanel.add(licenseFilePath, cc.xywh(4, 7, 1, 1, CellConstraints.DEFAULT, CellConstraints.CENTER));
		browseButton.setText("Browse...");
		browseButton.setFont(LicenseGUIConstants.BASE_FONT);
		browseButton.addActionListener(evt -> {
			// Only an approved choice updates the field and the preview; cancelling leaves both
			// unchanged.
			if (licenseFileChooser.showOpenDialog(ilfPanel) == JFileChooser.APPROVE_OPTION){
				setLicenseFileLocation(licenseFileChooser.getSelectedFile().getPath());
			}
		});

		installButton.setText("Install");
		installButton.setFont(LicenseGUIConstants.BASE_FONT);
		installButton.setRolloverEnabled(true);
		// Install reads whatever path is in the field. An empty warning string means no warnings,
		// and a non-empty one is shown without stopping the flow. Only when the tool reports new
		// licenses does this refresh the handler, clear the field and preview, add the install
		// overview under "ioCard" and switch to it. Any exception is logged and shown, and the
		// field keeps its path so the user can retry.
		installButton.addActionListener((ActionEvent e) -> {
			try {
				String warningMessage = LicenseManagerTool.install(licenseFilePath.getText());
				if (!warningMessage.isEmpty()) {
					JOptionPane.showMessageDialog(ilfPanel, warningMessage, "Warning", JOptionPane.WARNING_MESSAGE);
				}
				if (!LicenseManagerTool.getNewLicenses().isEmpty()) {
					LicenseHandler.getInstance().refresh();
					installOverviewPanel = constructInstallOverviewPanel(LicenseManagerTool.getNewLicenses());
					clearLicenseFileLocation();
					CardLayout cl = (CardLayout) cardPanel.getLayout();
					cardPanel.add(installOverviewPanel, "ioCard");
					cl.show(cardPanel, "ioCard");
					contentTree.revalidate();
				}
			} catch (Exception ex) {
				installLogger.log(Level.INFO, ex, () -> "Error during license install.");
				JOptionPane.showMessageDialog(ilfPanel, ex.getMessage(), "Error during license install", JOptionPane.ERROR_MESSAGE);
			}
		});

		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.LINE_AXIS));
		buttonPanel.add(Box.createHorizontalStrut(8));
		buttonPanel.add(browseButton);
		buttonPanel.add(Box.createHorizontalStrut(8));
		buttonPanel.add(installButton);
		ilfPanel.add(buttonPanel, cc.xy(6, 7));
		ilfPanel.add(dragAndDropTextArea, cc.xywh(1, 9, 6, 1));
		ilfPanel.add(Box.createVerticalStrut(16), cc.xywh(1, 10, 6, 1));

		JLabel toBeInstalledLabel = new JLabel(toBeInstalledText);
		toBeInstalledLabel.setFont(LicenseGUIConstants.BASE_FONT);
		ilfPanel.add(toBeInstalledLabel, cc.xywh(1, 11, 6, 1));
		ilfPanel.add(Box.createVerticalStrut(8), cc.xywh(1, 12, 6, 1));
		
		// The preview starts with no rows until a file is chosen.
		List<License> lics = new ArrayList<License>();
		licenseContentsTable = guiFactory.createInstallOverviewTable(lics);
		
		JScrollPane scrollPane = new JScrollPane();
		scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
		scrollPane.setViewportView(licenseContentsTable);
		scrollPane.setPreferredSize(new Dimension(960, 500));
		licenseContentsTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		ilfPanel.add(scrollPane, cc.xywh(1, 13, 6, 1));
	}

	/**
	 * The path is set before reading, so Install still sees it when reading fails. On a
	 * LicenseProcessingException the error is shown and the preview is filled from the empty list.
	 * Example: a readable file with two licenses gives two preview rows, each with the state text
	 * "To be installed".
	 */
	private void setLicenseFileLocation(String s){
		licenseFilePath.setText(s);
		List<License> licenses = new ArrayList<>();
		try {
			licenses = LicenseReader.getInstance().readLicensesFromFile(s);
		} catch (LicenseProcessingException e) {
			JOptionPane.showMessageDialog(ilfPanel, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
		}
		guiFactory.updateLicenseOverviewTable(licenses, licenseContentsTable);
		guiFactory.setCustomLicenseState(licenseContentsTable, "To be installed");
	}
	/**
	 * Run after a successful install so the next install starts with an empty field and an empty
	 * preview.
	 */
	private void clearLicenseFileLocation(){
		licenseFilePath.setText("");
		guiFactory.updateLicenseOverviewTable(new ArrayList<License>(), licenseContentsTable);
	}

	/**
	 * Also stores the new panel in installOverviewPanel, replacing any earlier one. The title sits
	 * in row 1 and the growing table in row 2, both spanning columns 1 and 2.
	 */
	public JPanel constructInstallOverviewPanel(Collection<License> installedLicenses){
		installOverviewPanel = new JPanel();
		installOverviewPanel.setBorder(Borders.TABBED_DIALOG);
		installOverviewPanel.setLayout(new FormLayout(
			"7dlu, max(pref;150dlu):grow, left:default", "top:default, fill:default:grow"));

		JLabel titleLabel = LicenseGUIUtil.createTitleLabel(Title.INSTALL_OVERVIEW.getTitle());
		installOverviewPanel.add(titleLabel, cc.xywh(1, 1, 2, 1));

		JTable installOverviewTable = guiFactory.createInstallOverviewTable(installedLicenses);

		JScrollPane scrollPane = new JScrollPane();
		scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
		scrollPane.setViewportView(installOverviewTable);
		installOverviewTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		installOverviewPanel.add(scrollPane, cc.xywh(1, 2, 2, 1));

		return installOverviewPanel;
	}

	/**
	 * Directories are accepted so the user can navigate, and a null file is rejected. File names
	 * are lowercased before the suffix test, so "Key.CXL" becomes "key.cxl" and matches ext "cxl".
	 */
	private void addFileFilter(JFileChooser chooser, final String ext, final String desc){
		chooser.addChoosableFileFilter(new FileFilter(){

			@Override
			public boolean accept(File f) {
				if (f != null){
					if (f.isDirectory()){
						return true;
					}else{
						String fileName = f.getName().toLowerCase();
						return fileName.endsWith(ext);
					}
				}else{
					return false;
				}
			}

			@Override
			public String getDescription() {
				return desc;
			}
		});
	}

	/*
	 * Creating the manager frame.
	 * @param arg license file path or null
	 * @return JFrame
	 */
	public static JFrame createFrame(String arg) {
		// Closing disposes only this frame. The frame is returned hidden, packed and centred on
		// screen, and the startup path is applied after packing so its preview rows do not affect
		// the packed size.
		final JFrame frame = new JFrame();
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		frame.setTitle(LicenseGUIConstants.Title.MAIN.getTitle());
		setIconImage(frame);
		LicenseManagerGUI lmg = new LicenseManagerGUI();
		frame.getContentPane().add(lmg.createContentPanel());
		frame.pack();
		frame.setLocationRelativeTo(null);
		if (arg != null){
			lmg.setLicenseFileLocation(arg);
		}
		return frame;
	}
	
	
	/**
	 * The dialog is owned by the nearest Dialog ancestor of parent, then by the nearest Frame, and
	 * is ownerless if there is neither. Escape only hides it, so the same dialog and its state can
	 * be shown again.
	 */
	public static JDialog createDialog(Component parent){
		JDialog dialog;
        Dialog parentDialog = (Dialog)SwingUtilities.getAncestorOfClass(Dialog.class, parent);
        if (parentDialog != null){
        	dialog = new JDialog(parentDialog);
        }else{
        	Frame parentFrame = (Frame)SwingUtilities.getAncestorOfClass(Frame.class, parent);
        	if (parentFrame != null){
        		dialog = new JDialog(parentFrame);
        	}else{
        		dialog = new JDialog();
        	}
        }
        dialog.setTitle(LicenseGUIConstants.Title.MAIN.getTitle());
		dialog.getContentPane().add(new LicenseManagerGUI().createContentPanel());
		dialog.getRootPane().registerKeyboardAction(
				e -> dialog.setVisible(false), KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
				JComponent.WHEN_IN_FOCUSED_WINDOW);
		dialog.pack();
		dialog.setLocationRelativeTo(parent);
		return dialog;
	}
	
	/**
	 * A missing resource leaves the default icon; any failure while loading is logged at FINE and
	 * ignored.
	 */
	public static void setIconImage(JFrame frame) {
		try{
			URL url = LicenseManagerGUI.class.getResource(LICENSE_ICON);
			if (url != null){
				frame.setIconImage((new ImageIcon(url)).getImage());
			}
		}catch (Exception e){
			installLogger.fine(() -> "Can not set license icon image.");
		}
	}

	/*
	 * Starts the license manager frame with this main method.
	 *
	 * @param args the command line arguments
	 */
	public static void main(final String args[]) {
		// Swing components are built on the event dispatch thread; built from the main thread,
		// the preview table of a license file given as argument stays empty until repainted.
		SwingUtilities.invokeLater(() -> {
			// Software information is set before any window or license list is built; only the
			// first command-line argument is used as a license file path.
			LicenseHandler.getInstance().setSoftwareInformation("Beldetia", "License Manager GUI");
			String arg = args.length==0?null:args[0];
			JFrame mainFrame = createFrame(arg);
			mainFrame.setVisible(true);
			// The expiry warning is shown after the main frame is visible so that it can be placed
			// over it.
			doLicenseCheck(mainFrame);
		});
	}

	/**
	 * Icons are loaded once per renderer. Section titles get fixed icons, and other leaves get an
	 * icon chosen from their license state each time they are painted.
	 */
	private class TreeRenderer extends DefaultTreeCellRenderer{

		final ImageIcon clock;
		final ImageIcon yes;
		final ImageIcon table;
		final ImageIcon file;
		final ImageIcon globe;
		final ImageIcon report;
		final ImageIcon help;
		final ImageIcon empty;
		final HashMap<String, ImageIcon> iconMap;

		TreeRenderer() {
			iconMap = new HashMap<>();
			clock = LicenseGUIUtil.createIcon(CLOCK_ICON);
			yes = LicenseGUIUtil.createIcon(YES_ICON);
			table = LicenseGUIUtil.createIcon(TABLE_ICON);
			file = LicenseGUIUtil.createIcon(FILE_ICON);
			globe = LicenseGUIUtil.createIcon(GLOBE_ICON);
			report = LicenseGUIUtil.createIcon(REPORT_ICON);
			help = LicenseGUIUtil.createIcon(HELP_ICON);
			// A blank 16x16 image with an alpha channel keeps leaves without a status icon aligned
			// with those that have one.
			empty = new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_4BYTE_ABGR));

			iconMap.put(Title.LICENSE_INSTALL.getTitle(), file);
			iconMap.put(Title.LICENSE_SERVER.getTitle(), globe);
			iconMap.put(Title.LICENSE_OVERVIEW.getTitle(), table);
			iconMap.put(Title.REPORT.getTitle(), report);
			iconMap.put(Title.HELP.getTitle(), help);
		}

		@Override
		public Component getTreeCellRendererComponent(
						JTree tree,
						Object value,
						boolean sel,
						boolean expanded,
						boolean leaf,
						int row,
						boolean hasFocus) {
			// The superclass sets the text and default icons first. Only leaves are overridden, so
			// the two folder nodes keep their default icons. Checks run in this order: fixed
			// section icon, clock if about to expire, check mark if any available license is
			// valid, otherwise blank. Example: a product that is not about to expire and has one
			// VALID license gets the check mark.
			super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
			if (leaf) {
				DefaultMutableTreeNode node = (DefaultMutableTreeNode)value;
				ImageIcon icon = iconMap.get(node.getUserObject().toString());
				if (icon != null){
					this.setIcon(icon);
				}else if (LicenseReader.getInstance().isAboutToExpire(node.getUserObject().toString())){
					this.setIcon(clock);
				}else if (containsValid(LicenseProvider.getAvailableLicenses(node.getUserObject().toString()))) {
					this.setIcon(yes);
				}else{
					this.setIcon(empty);
				}
				// Applied only to leaves, which gives every leaf the same padding whichever icon
				// it got.
				this.setBorder(new EmptyBorder(2, 2, 2, 2));
			}
			return this;
		}
	}

	/**
	 * Stops at the first VALID license; an empty collection gives false.
	 */
	private boolean containsValid(Collection<License> availableLicenses) {
		for (License l : availableLicenses) {
			if (l.getValidationState().equals(LicenseValidationState.VALID)) {
				return true;
			}
		}
		return false;

	}

	/**
	 * HTML text combining the current problem message, the product in bold and the last license
	 * path read in italics, shown in a transparent, read-only pane with a preferred size of
	 * 400x200.
	 */
	static public JPanel getLicenseExceptionPanel(String product) {
		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());

		JEditorPane editorPane = new JEditorPane();

		editorPane.setEditorKit(new HTMLEditorKit());
		editorPane.setOpaque(false);
		editorPane.setEditable(false);
		editorPane.setText("<html>\n"
				+ LicenseExceptionHandler.getInstance().getProblemMessage() + " for <b>" + product + "</b>.<br>\n"
				+ "License path: <em>" + LicenseReader.getInstance().getLastLicensePath() + "</em><br>\n"
				+ "Please visit https://docs.vendor.example/display/docs/about-licensing.md or contact sales@vendor.example to obtain the corresponding license.\n"
				+ "</html>");
		editorPane.setPreferredSize(new Dimension(400, 200));
		panel.add(editorPane, BorderLayout.CENTER);
		return panel;

	}

	/**
	 * Uses the product carried by the exception, so the message names the product that failed.
	 */
	static public JPanel getLicenseExceptionPanel(LicenseException exc) {
		return getLicenseExceptionPanel(exc.getProduct());
	}

}

package com.briteria.ui;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.factories.ButtonBarFactory;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.briteria.Logger;
import com.briteria.BriteriaApp;
import com.briteria.data.Preferences;
import com.briteria.util.BrowserLaunch;
import com.briteria.util.EscapeCharacters;
import com.realobjects.eop.bean.EditorBean;
import com.realobjects.eop.bean.custom.CustomDialogUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.StringWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.border.EtchedBorder;

/**
 * Dialog that allows the user to enter their AdGenta client id and preferences. If the user clicked the "Cancel" button the code
 * of the generated ad is not relevant. If the user clicked "Ok", the client id and the ad design are saved and the AdGenta ad code
 * can be retrieved calling the getAdCode() method.
 * 
 */
public class AdvertisingDialog extends JDialog implements ActionListener {
	private static final String DEFAULT_CREATE_ACCOUNT_URL = "http://www.adgenta.com/ua/ua.dll/Signup";

	private static final String ADGENTA_ADMIN_URL = "http://www.adgenta.com/ua/ua.dll/UserReports";

	private static final String GUID_PATTERN = "MM/dd/yy HH:mm:ss";

	/**
	 * Must match the order of addTab calls in initializeComponents. getAdCode compares against
	 * this index.
	 */
	private static final int ACCOUNT_SETUP_TAB = 0;

	private static final int INSERT_AD_TAB = 1;

	private static String createAccountUrl;
	static {
		boolean defaultUrlUsed = false;
		try {
			// getString also throws MissingResourceException when the bundle exists but lacks the
			// key, so the default URL covers both cases.
			ResourceBundle bundle = ResourceBundle.getBundle("partner");
			createAccountUrl = bundle.getString("adgentasignup");
		} catch (MissingResourceException e) {
			Logger.info("Cannot find partner file, using default values: " + e.getMessage());
			defaultUrlUsed = true;
		} finally {
			// The default is assigned only when the lookup failed. A value found in the partner
			// bundle is kept.
			if (defaultUrlUsed) {
				createAccountUrl = DEFAULT_CREATE_ACCOUNT_URL;
			}
		}
	}

	private boolean clickedOk = false;
	private Color adBgColor;
	private Color adBorderColor;
	private Color adFooterColor;
	private Color adFooterBgColor;
	private Color adFooterGradientColor;
	private Color adLinkColor;
	private Color adTextColor;
	private Color adTitleColor;
	private int adWidth, adHeight;
	private boolean adShowBorder;
	private boolean adUseGradient;

	private ResourceBundle stringBundle;

	private JTextField clientIdField;
	private JButton okButton, cancelButton;
	private JButton adgentaAdminButton, createAccountButton;
	private JTabbedPane tabs;
	private JTextField adKeywordField;
	private JRadioButton defaultAdButton, customAdButton;
	private JComponent adDesignPanel;
	private ImagePreview adPreview;
	private JComboBox adComponentCombo;
	private JLabel colorPickerButton;
	private JCheckBox showBorderCheckbox, footerGradientCheckbox;
	private JComboBox adWidthCombo, adHeightCombo;

	/**
	 * Creates the dialog without an owner.
	 */
	public AdvertisingDialog() {
		initializeComponents();
		populateComponents();
		pack();
	}

	/**
	 * Creates a modal dialog for setting up Insert Ad preferences.
	 * 
	 * @param owner
	 *            Parent frame of this dialog.
	 * @throws HeadlessException
	 */
	public AdvertisingDialog(Frame owner) throws HeadlessException {
		super(owner);

		initializeComponents();
		populateComponents();
		pack();

		adKeywordField.requestFocusInWindow();
	}

	/**
	 * Initializes all components and displays them on the screen. The dialog is then ready to be used, all that's left to do is to
	 * process user's input.
	 */
	private void initializeComponents() {
		// Being modal, setVisible(true) in InsertAdAction blocks until doOk or doCancel disposes
		// the dialog.
		setModal(true);
		// Closing the window goes through doCancel like the Cancel button, so clickedOk stays
		// false.
		setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				doCancel();
			}
		});
		KeyStroke escapeKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, false);
		AbstractAction escapeAction = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				doCancel();
			}
		};
		// WHEN_IN_FOCUSED_WINDOW lets Escape cancel no matter which component has focus.
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(escapeKeyStroke, "ESCAPE");
		getRootPane().getActionMap().put("ESCAPE", escapeAction);

		stringBundle = UIUtils.getStringsBundle();
		setTitle(stringBundle.getString("advertising_title"));

		// The tabbed pane's look-and-feel delegate reads this inset when the pane is built, so the
		// override is in place only during construction. Restoring the old value afterwards leaves
		// other tabbed panes in the application with the default inset.
		Insets oldTabInsets = UIManager.getInsets("TabbedPane.contentBorderInsets");
		UIManager.put("TabbedPane.contentBorderInsets", new Insets(1, 0, 0, 0));
		tabs = new JTabbedPane();
		UIManager.put("TabbedPane.contentBorderInsets", oldTabInsets);
		tabs.addTab(stringBundle.getString("advertising_account_setup_tab"), createAccountSetupPanel());
		tabs.addTab(stringBundle.getString("advertising_insert_ad_tab"), createInsertAdPanel());

		JLabel topPanel = new JLabel(stringBundle.getString("advertising_header"), UIUtils.getIcon("insertad_large"), JLabel.LEFT);
		topPanel.setBackground(Color.WHITE);
		topPanel.setOpaque(true);
		topPanel.setBorder(Borders.createEmptyBorder("6dlu, 4dlu, 6dlu, 4dlu"));

		JPanel wrapPanel = new JPanel(new BorderLayout());
		wrapPanel.setBorder(Borders.createEmptyBorder("0, 0, 2dlu, 0"));
		wrapPanel.add(topPanel, BorderLayout.PAGE_START);
		wrapPanel.add(tabs, BorderLayout.CENTER);
		wrapPanel.add(createButtonBar(), BorderLayout.PAGE_END);
		getContentPane().add(wrapPanel);
	}

	/**
	 * Creates and populates the Account Setup panel.
	 * 
	 * @return The complete Account Setup Panel ready to be added to the tabs.
	 */
	private JComponent createAccountSetupPanel() {
		clientIdField = new JTextField();

		adgentaAdminButton = new JButton(stringBundle.getString("admin"));
		adgentaAdminButton.addActionListener(this);

		createAccountButton = new JButton(stringBundle.getString("advertising_account_create_account"));
		createAccountButton.addActionListener(this);

		JLabel adgentaSignupLink = new JLabel("<html><a href=\"http://www.adgenta.com\">AdGenta</a></html>");
		adgentaSignupLink.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		adgentaSignupLink.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				BrowserLaunch.openURL("http://www.adgenta.com/");
			}
		});

		FormLayout layout = new FormLayout("100dlu, 3dlu, pref, pref:grow", "pref, 4dlu, pref, 6dlu, pref, 4dlu, pref");
		PanelBuilder builder = new PanelBuilder(layout);
		CellConstraints cc = new CellConstraints();
		builder.addLabel(stringBundle.getString("advertising_account_setup_client"), cc.xyw(1, 1, 4));
		builder.add(clientIdField, cc.xy(1, 3));
		builder.add(adgentaAdminButton, cc.xy(3, 3));
		builder.addLabel(stringBundle.getString("advertising_account_new_account"), cc.xyw(1, 5, 4));
		builder.add(createAccountButton, cc.xy(1, 7));
		builder.add(adgentaSignupLink, cc.xy(3, 7));

		JPanel panel = builder.getPanel();
		panel.setBorder(Borders.createEmptyBorder("4dlu, 20dlu, 4dlu, 20dlu"));
		return panel;
	}

	/**
	 * Creates and populates the Insert Ad panel.
	 * 
	 * @return The complete Insert Ad Panel ready to be added to the tabs.
	 */
	private JComponent createInsertAdPanel() {
		adKeywordField = new JTextField();
		// With an ActionListener attached, Enter in this field fires this listener and refreshes
		// the preview instead of activating the default Ok button.
		adKeywordField.addActionListener(this);
		adKeywordField.addFocusListener(new FocusAdapter() {
			// The preview is also reloaded when focus leaves the keyword field, not only on Enter.
			public void focusLost(FocusEvent e) {
				refreshBannerPreview();
			}
		});

		defaultAdButton = new JRadioButton(stringBundle.getString("advertising_insert_ad_default_ad"));
		defaultAdButton.addActionListener(this);
		customAdButton = new JRadioButton(stringBundle.getString("advertising_insert_ad_custom_ad"));
		customAdButton.addActionListener(this);
		ButtonGroup group = new ButtonGroup();
		group.add(defaultAdButton);
		group.add(customAdButton);

		adDesignPanel = createAdDesignPanel();
		if (!BriteriaApp.preferences.getBoolean(Preferences.ADVERTISING_USE_DEFAULT)) {
			adDesignPanel.setVisible(true);
			customAdButton.setSelected(true);
		} else {
			adDesignPanel.setVisible(false);
			defaultAdButton.setSelected(true);
		}

		FormLayout layout = new FormLayout("pref, 3dlu, 150dlu:grow",
				"top:pref, 4dlu, pref, 6dlu, top:pref, 4dlu, pref, 4dlu, pref, 4dlu, pref");
		PanelBuilder builder = new PanelBuilder(layout);
		CellConstraints cc = new CellConstraints();
		builder.addLabel(stringBundle.getString("advertising_insert_ad_step1"), cc.xy(1, 1));
		builder.addLabel(stringBundle.getString("advertising_insert_ad_step1_text"), cc.xy(3, 1));
		builder.addLabel(stringBundle.getString("keyword"), cc.xy(1, 3));
		builder.add(adKeywordField, cc.xy(3, 3));
		builder.addLabel(stringBundle.getString("advertising_insert_ad_step2"), cc.xy(1, 5));
		builder.addLabel(stringBundle.getString("advertising_insert_ad_step2_text"), cc.xy(3, 5));
		builder.add(defaultAdButton, cc.xy(3, 7));
		builder.add(customAdButton, cc.xy(3, 9));
		builder.add(adDesignPanel, cc.xyw(1, 11, 3));

		JPanel panel = builder.getPanel();
		panel.setBorder(Borders.createEmptyBorder("4dlu, 20dlu, 4dlu, 20dlu"));
		return panel;
	}

	/**
	 * Creates all necessary components for custom advertising design.
	 * 
	 * @return The complete Ad Design panel.
	 */
	private JComponent createAdDesignPanel() {
		// The order of these elements defines combo indices 0 to 7, which both color switches
		// depend on. The width and height entries must be plain integers with no spaces, because
		// actionPerformed parses them with Integer.parseInt. For example, " 60" throws.
		String[] sColor = stringBundle.getString("advertising_custom_ad_elements").split(",");
		Vector colorList = new Vector(sColor.length);
		for (int i = 0; i < sColor.length; i++) {
			colorList.add(sColor[i]);
		}
		String[] sWidth = stringBundle.getString("advertising_custom_ad_width_values").split(",");
		Vector widthList = new Vector(sWidth.length);
		for (int i = 0; i < sWidth.length; i++) {
			widthList.add(sWidth[i]);
		}
		String[] sHeight = stringBundle.getString("advertising_custom_ad_height_values").split(",");
		Vector heightList = new Vector(sHeight.length);
		for (int i = 0; i < sHeight.length; i++) {
			heightList.add(sHeight[i]);
		}

		adComponentCombo = new JComboBox(colorList);
		adComponentCombo.addActionListener(this);
		// This label acts as a color swatch; clicking it opens the chooser for the element
		// selected in the combo.
		colorPickerButton = new JLabel();
		colorPickerButton.setPreferredSize(new Dimension(40, 20));
		colorPickerButton.setBackground(Color.BLUE);
		colorPickerButton.setOpaque(true);
		colorPickerButton.setBorder(BorderFactory.createLineBorder(Color.BLACK, 1));
		colorPickerButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		colorPickerButton.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				changeCurrentColor();
			}
		});
		showBorderCheckbox = new JCheckBox(stringBundle.getString("advertising_custom_ad_show_border"));
		showBorderCheckbox.addActionListener(this);
		footerGradientCheckbox = new JCheckBox(stringBundle.getString("advertising_custom_ad_footer_gradient"));
		footerGradientCheckbox.addActionListener(this);

		adPreview = new ImagePreview(new Dimension(400, 130));
		adPreview.setResizeToFit(false);
		JPanel previewPanel = new JPanel();
		previewPanel.setBackground(Color.WHITE);
		previewPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED),
				stringBundle.getString("advertising_custom_preview_title")));
		previewPanel.add(adPreview);

		adWidthCombo = new JComboBox(widthList);
		// The prototype sizes both combos for four characters, whatever their items are.
		adWidthCombo.setPrototypeDisplayValue("1234");
		adWidthCombo.addActionListener(this);
		adHeightCombo = new JComboBox(heightList);
		adHeightCombo.setPrototypeDisplayValue("1234");
		adHeightCombo.addActionListener(this);

		FormLayout layout = new FormLayout("pref, 6dlu, pref, 3dlu, pref, 3dlu, pref:grow", "pref, 3dlu, pref, 3dlu, pref, 3dlu, pref");
		PanelBuilder builder = new PanelBuilder(layout);
		CellConstraints cc = new CellConstraints();
		builder.add(adComponentCombo, cc.xy(1, 1));
		builder.add(colorPickerButton, cc.xy(3, 1, "left, center"));
		builder.add(showBorderCheckbox, cc.xy(1, 3));
		builder.addLabel("Width: ", cc.xy(3, 3, "right, center"));
		builder.add(adWidthCombo, cc.xy(7, 3, "left, center"));
		builder.add(footerGradientCheckbox, cc.xy(1, 5));
		builder.addLabel("Height: ", cc.xy(3, 5, "right, center"));
		builder.add(adHeightCombo, cc.xy(7, 5, "left, center"));
		builder.add(previewPanel, cc.xyw(1, 7, 7, "center, center"));

		return builder.getPanel();
	}

	/**
	 * Creates the "Ok/Cancel" button bar.
	 * 
	 * @return Panel with the buttons.
	 */
	private JComponent createButtonBar() {
		okButton = new JButton(stringBundle.getString("ok"));
		okButton.addActionListener(this);
		// Enter activates Ok from any component that does not consume it itself.
		getRootPane().setDefaultButton(okButton);
		cancelButton = new JButton(stringBundle.getString("cancel"));
		cancelButton.addActionListener(this);

		JPanel panel = ButtonBarFactory.buildOKCancelBar(okButton, cancelButton);
		panel.setBorder(Borders.DLU2_BORDER);
		return panel;
	}

	/**
	 * Populate all components with previously saved data.
	 */
	private void populateComponents() {
		String clientId = BriteriaApp.preferences.getString(Preferences.ADGENTA_CLIENT_ID);
		// An empty client id leaves the Account Setup tab (index 0) selected, so a new user starts
		// by entering an id.
		if (clientId.length() != 0) {
			clientIdField.setText(clientId);
			tabs.setSelectedIndex(INSERT_AD_TAB);
			adKeywordField.requestFocus();
		} else {
			clientIdField.requestFocus();
		}

		loadDefaultBannerDesign();
		// Listeners are already attached, so changing a combo's selection here fires
		// actionPerformed, which re-parses the value and reloads the preview. If the saved width
		// is not one of the listed strings, the selection does not change and the combo no longer
		// matches adWidth.
		adWidthCombo.setSelectedItem(Integer.toString(adWidth));
		adHeightCombo.setSelectedItem(Integer.toString(adHeight));
		showBorderCheckbox.setSelected(adShowBorder);
		footerGradientCheckbox.setSelected(adUseGradient);
		// Index 0 is the background element, which is why the swatch is set to adBgColor next.
		adComponentCombo.setSelectedIndex(0);
		colorPickerButton.setBackground(adBgColor);
	}

	/**
	 * Refreshes the ad preview with the current ad settings.
	 */
	private void refreshBannerPreview() {
		String src = getAdSrc(getAdGuid());
		Logger.debug("Loading banner from: " + src);
		try {
			adPreview.loadImage(new URI(src));
		} catch (URISyntaxException ex) {
			Logger.error("Ad image location is invalid: " + ex.getMessage());
		}
	}

	/**
	 * Shows a ColorChooser for custom color pick.
	 */
	private void changeCurrentColor() {
		// The index is read before the modal chooser opens, so the chosen color goes to the
		// element selected at the time of the click.
		int index = adComponentCombo.getSelectedIndex();
		Color selectedColor = colorPickerButton.getBackground();
		Color newColor = JColorChooser.showDialog(this, stringBundle.getString("advertising_custom_ad_color_picker"),
				selectedColor);
		// A null result means the chooser was cancelled, and nothing changes.
		if (newColor != null) {
			// These indices must follow the order of the advertising_custom_ad_elements strings,
			// and must match the switch in actionPerformed. Any index outside 0 to 7 changes no
			// color.
			switch (index) {
			case 0:
				adBgColor = newColor;
				break;
			case 1:
				adBorderColor = newColor;
				break;
			case 2:
				adFooterColor = newColor;
				break;
			case 3:
				adFooterBgColor = newColor;
				break;
			case 4:
				adFooterGradientColor = newColor;
				break;
			case 5:
				adLinkColor = newColor;
				break;
			case 6:
				adTextColor = newColor;
				break;
			case 7:
				adTitleColor = newColor;
				break;
			}
			refreshBannerPreview();
			colorPickerButton.setBackground(newColor);
		}
	}

	/**
	 * Processes all button clicks.
	 * 
	 * @param ae
	 *            An event object.
	 */
	public void actionPerformed(ActionEvent ae) {
		Object source = ae.getSource();

		if (source == okButton) {
			doOk();
		} else if (source == cancelButton) {
			doCancel();
		} else if (source == createAccountButton) {
			BrowserLaunch.openURL(createAccountUrl);
		} else if (source == adgentaAdminButton) {
			BrowserLaunch.openURL(ADGENTA_ADMIN_URL);
		} else if (source == defaultAdButton) {
			// A radio button fires on every click, including a click on the one already selected.
			// Checking the panel's visibility makes a repeated click do nothing.
			if (adDesignPanel.isVisible()) {
				// This preference is written immediately, not in doOk, so it stays changed even if
				// the dialog is then cancelled.
				BriteriaApp.preferences.setPreference(Preferences.ADVERTISING_USE_DEFAULT, Boolean.TRUE);
				adDesignPanel.setVisible(false);
				// Switching back to the default ad discards any unsaved custom colors and sizes
				// and reloads the saved design into both the fields and the controls.
				loadDefaultBannerDesign();
				adWidthCombo.setSelectedItem(Integer.toString(adWidth));
				adHeightCombo.setSelectedItem(Integer.toString(adHeight));
				showBorderCheckbox.setSelected(adShowBorder);
				footerGradientCheckbox.setSelected(adUseGradient);
				adComponentCombo.setSelectedIndex(0);
				colorPickerButton.setBackground(adBgColor);
				// pack resizes the dialog after the design panel is hidden or shown.
				pack();
			}
		} else if (source == customAdButton) {
			if (!adDesignPanel.isVisible()) {
				BriteriaApp.preferences.setPreference(Preferences.ADVERTISING_USE_DEFAULT, Boolean.FALSE);
				// The preview starts loading before the panel becomes visible.
				refreshBannerPreview();
				adDesignPanel.setVisible(true);
				pack();
			}
		} else if (source == showBorderCheckbox) {
			adShowBorder = showBorderCheckbox.isSelected();
			refreshBannerPreview();
		} else if (source == footerGradientCheckbox) {
			adUseGradient = footerGradientCheckbox.isSelected();
			refreshBannerPreview();
		} else if (source == adWidthCombo) {
			// A selection that is not an integer string throws NumberFormatException here.
			adWidth = Integer.parseInt((String) adWidthCombo.getSelectedItem());
			refreshBannerPreview();
		} else if (source == adHeightCombo) {
			adHeight = Integer.parseInt((String) adHeightCombo.getSelectedItem());
			refreshBannerPreview();
		} else if (source == adComponentCombo) {
			int index = adComponentCombo.getSelectedIndex();
			Color c = null;
			switch (index) {
			case 0:
				c = adBgColor;
				break;
			case 1:
				c = adBorderColor;
				break;
			case 2:
				c = adFooterColor;
				break;
			case 3:
				c = adFooterBgColor;
				break;
			case 4:
				c = adFooterGradientColor;
				break;
			case 5:
				c = adLinkColor;
				break;
			case 6:
				c = adTextColor;
				break;
			case 7:
				c = adTitleColor;
				break;
			}
			// c stays null when the index is outside 0 to 7, for example -1 when nothing is
			// selected.
			colorPickerButton.setBackground(c);
		} else if (source == adKeywordField) {
			refreshBannerPreview();
		}
	}

	/**
	 * Loads a specified design settings.
	 * 
	 * @param postDesignString
	 *            String holding the design information.
	 */
	private void loadBannerDesign(String postDesignString) {
		// Expects at least twelve comma-separated fields, in the order noted below. Fewer fields
		// throw ArrayIndexOutOfBoundsException, and a non-numeric size throws
		// NumberFormatException. Colors are six hex digits without a prefix, so "ff0000" decodes
		// as 0xff0000, pure red. Any flag other than "true" (ignoring case) reads as false.
		String[] data = postDesignString.split(","); // width,height,background,border,footer font,footer background,footer
		// background end,link text,text,title,show border,use gradient
		adWidth = Integer.parseInt(data[0]);
		adHeight = Integer.parseInt(data[1]);
		adBgColor = Color.decode("0x" + data[2]);
		adBorderColor = Color.decode("0x" + data[3]);
		adFooterColor = Color.decode("0x" + data[4]);
		adFooterBgColor = Color.decode("0x" + data[5]);
		adFooterGradientColor = Color.decode("0x" + data[6]);
		adLinkColor = Color.decode("0x" + data[7]);
		adTextColor = Color.decode("0x" + data[8]);
		adTitleColor = Color.decode("0x" + data[9]);
		adShowBorder = new Boolean(data[10]).booleanValue();
		adUseGradient = new Boolean(data[11]).booleanValue();
	}

	/**
	 * Returns a string showing a current ad design. The string contains comma separated values in the following order:
	 * "width,height,background,border,footer font,footer background,footer background end,link text,text,title,show border,use
	 * gradient"
	 * 
	 * @return String with ad design.
	 */
	private String bannerDesignToString() {
		// The field order must match loadBannerDesign exactly, because doOk saves this string and
		// the next dialog parses it back.
		StringWriter sw = new StringWriter();
		sw.write(Integer.toString(adWidth));
		sw.write(',');
		sw.write(Integer.toString(adHeight));
		sw.write(',');
		sw.write(colorToHexString(adBgColor));
		sw.write(',');
		sw.write(colorToHexString(adBorderColor));
		sw.write(',');
		sw.write(colorToHexString(adFooterColor));
		sw.write(',');
		sw.write(colorToHexString(adFooterBgColor));
		sw.write(',');
		sw.write(colorToHexString(adFooterGradientColor));
		sw.write(',');
		sw.write(colorToHexString(adLinkColor));
		sw.write(',');
		sw.write(colorToHexString(adTextColor));
		sw.write(',');
		sw.write(colorToHexString(adTitleColor));
		sw.write(',');
		if (adShowBorder) {
			sw.write("true,");
		} else {
			sw.write("false,");
		}
		if (adUseGradient) {
			sw.write("true");
		} else {
			sw.write("false");
		}

		return sw.toString();
	}

	/**
	 * Load a default ad banner design from preferences.
	 */
	private void loadDefaultBannerDesign() {
		loadBannerDesign(BriteriaApp.preferences.getString(Preferences.ADGENTA_DEFAULT_DESIGN));
	}

	/**
	 * Closes the dialog when Ok is clicked.
	 */
	private void doOk() {
		clickedOk = true;
		// An empty client id is saved as well. The design is saved from the current field values.
		BriteriaApp.preferences.setPreference(Preferences.ADGENTA_CLIENT_ID, clientIdField.getText());
		BriteriaApp.preferences.setPreference(Preferences.ADGENTA_DEFAULT_DESIGN, bannerDesignToString());
		dispose();
	}

	/**
	 * Closes the dialog when Cancel (or Esc) is clicked.
	 */
	private void doCancel() {
		dispose();
	}

	/**
	 * Returns the generated Adgenta code based on the entered client id and the ad preferences.
	 * 
	 * @return The Adgenta code as string, or null if the Account Setup tab is selected.
	 */
	public String getAdCode() {
		String code = null;
		// The tab selected when the dialog closed decides the result. Leaving Account Setup
		// selected yields null even after Ok, so callers must check for null.
		if (tabs.getSelectedIndex() != ACCOUNT_SETUP_TAB) {
			String guid = getAdGuid();
			String width = Integer.toString(adWidth);
			String height = Integer.toString(adHeight);

			String anchorHref = "<a href=\"http://ads.adgenta.com/ads/ads.dll/click?client=" + clientIdField.getText() + "&GUID=" + guid
					+ "\" target=\"_blank\"><img style=\"border:none;margin:4px;\"" + " width=\"" + width + "\" height=\"" + height
					+ "\" alt=\"Ads by AdGenta.com\" ismap=\"ismap\" src=\"";
			// The same guid as the click link is used, so the click and the image share one GUID.
			// The source is escaped for an HTML attribute because its query contains "&".
			String imageSrc = EscapeCharacters.forHTMLTag(getAdSrc(guid));

			code = anchorHref + imageSrc + "\" border=\"0\"></a>";
		}

		return code;
	}

	/**
	 * Returns the URL of the ad image based on the entered client id and the ad preferences.
	 * 
	 * @param guid
	 *            GUID of the ad.
	 * @return The Adgenta ad image source as string.
	 */
	private String getAdSrc(String guid) {
		String width = Integer.toString(adWidth);
		String height = Integer.toString(adHeight);

		// The border color is sent only when the border is shown. The footer sends either
		// FOOTER_GRADIENT=0 or a gradient start color, never both.
		String imageSrc = "http://ads.adgenta.com/ads/ads.dll/view?client=" + clientIdField.getText() + "&GUID=" + guid;
		imageSrc += "&width=" + width + "&height=" + height;
		imageSrc += "&bgColor=" + colorToHexString(adBgColor);
		imageSrc += "&FOOTER_COLOR=" + colorToHexString(adFooterBgColor);
		if (adShowBorder) {
			imageSrc += "&border_Color=" + colorToHexString(adBorderColor) + "&SHOW_BORDER=1";
		}
		if (!adUseGradient) {
			imageSrc += "&FOOTER_GRADIENT=0";
		} else {
			imageSrc += "&FOOTER_START_COLOR=" + colorToHexString(adFooterGradientColor);
		}
		imageSrc += "&TF_C=" + colorToHexString(adTitleColor);
		imageSrc += "&DF_C=" + colorToHexString(adTextColor);
		imageSrc += "&DMF_C=" + colorToHexString(adLinkColor);
		imageSrc += "&FF_C=" + colorToHexString(adFooterColor);
		// The keyword is URL-escaped because it is free text typed by the user.
		imageSrc += "&keywords=" + EscapeCharacters.forURL(adKeywordField.getText());

		return imageSrc;
	}

	/**
	 * Converts the Color object into a 6-digit hex value. Usefull for saving references to the color in the generated ad code.
	 * 
	 * @param color
	 *            Color to change
	 * @return The color as hex string, for example 00ff00 for pure green.
	 */
	private String colorToHexString(Color color) {
		// Each channel is padded to two digits. Red 10 gives "a", which becomes "0a", so Color(10,
		// 255, 0) gives "0aff00". Alpha is dropped.
		String colorStr = Integer.toHexString(color.getRed());
		if (colorStr.length() == 1) {
			colorStr = "0" + colorStr;
		}
		String rs = colorStr;
		colorStr = Integer.toHexString(color.getGreen());
		if (colorStr.length() == 1) {
			colorStr = "0" + colorStr;
		}
		String gs = colorStr;
		colorStr = Integer.toHexString(color.getBlue());
		if (colorStr.length() == 1) {
			colorStr = "0" + colorStr;
		}
		String bs = colorStr;
		return rs + gs + bs;
	}

	/**
	 * Returns a URL-escaped GUID based on the current system time, for ad reporting utility.
	 * 
	 * @return Ad GUID as string.
	 */
	private String getAdGuid() {
		// The time has one-second resolution, so two calls within the same second return the same
		// GUID. The result is URL-escaped because the pattern contains slashes, a space and
		// colons.
		SimpleDateFormat date = new SimpleDateFormat(GUID_PATTERN);
		return EscapeCharacters.forURL(date.format(new Date()));
	}

	/**
	 * Returns true if the user clicked Ok in the exiting dialog.
	 * 
	 * @return True if the user clicked Ok, false if the user cancelled.
	 */
	public boolean isClickedOk() {
		return clickedOk;
	}

	/**
	 * Action provided by the AdvertisingDialog extension. Use with toolbar buttons and menu items to allow the user to insert Adgenta
	 * advertising to their posts.
	 * 
	 */
	public static class InsertAdAction extends AbstractActionX {
		private final PostEditor postEditor;
		private final EditorBean htmlEditor;

		/**
		 * Creates an action that inserts Adgenta ad code into the given HTML editor.
		 * 
		 * @param postEditor
		 *            Post editor used as the parent of the advertising dialog.
		 * @param htmlEditor
		 *            HTML editor where the ad code will be inserted.
		 */
		public InsertAdAction(PostEditor postEditor, EditorBean htmlEditor) {
			this.postEditor = postEditor;
			this.htmlEditor = htmlEditor;

			putValue(NAME, UIUtils.getStringsBundle().getString("insert_ad_title"));
			putValue(SHORT_DESCRIPTION, UIUtils.getStringsBundle().getString("insert_ad_description"));
			putValue(SMALL_ICON, UIUtils.getIcon("insertad_small"));
			putValue(SMALL_ICON_HOT, UIUtils.getIcon("insertadhot_small"));
			putValue(LARGE_ICON, UIUtils.getIcon("insertad_large"));
			putValue(LARGE_ICON_HOT, UIUtils.getIcon("insertadhot_large"));
		}

		/**
		 * Shows the AdGenta dialog to the user and inserts the code into the HTML editor when the dialog is closed with Ok.
		 */
		public void actionPerformed(ActionEvent e) {
			AdvertisingDialog dialog = new AdvertisingDialog(postEditor);
			CustomDialogUtil.centerOnComponent(postEditor, dialog);
			dialog.setVisible(true);
			// The dialog is disposed by now, but its fields still hold the entered values, so
			// getAdCode can read them.
			if (dialog.isClickedOk()) {
				String code = dialog.getAdCode();
				if (code != null) {
					htmlEditor.insertHTMLData(code);
				}
			}
		}
	}
}

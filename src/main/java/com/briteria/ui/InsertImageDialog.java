/*
 * Modal Swing dialog that edits the attributes of one DOM img element and can first upload a local
 * image file to the selected blog. The constructor parses the element's style attribute into a CSS
 * declaration and builds the form. modelToView then copies element attributes into the fields; on
 * insert, viewToModel writes them back into the same element, which the caller reads once the
 * modal dialog returns. InsertImageAction copies the editor's attribute table into a fresh img
 * element, shows the dialog, and copies the results back unless it was cancelled. Uploads run in a
 * SwingWorker behind a glass-pane progress indicator, and the imageSizeIsAdjusting flag keeps the
 * width and height listeners from feeding back into each other.
 */
package com.briteria.ui;

import com.jgoodies.forms.builder.ButtonBarBuilder;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.briteria.Logger;
import com.briteria.BriteriaApp;
import com.briteria.data.Blog;
import com.briteria.publishing.BlogPlatforms;
import com.briteria.publishing.xmlrpc.BlogOperationFormatNotSupportedException;
import com.briteria.publishing.xmlrpc.BlogOperationNotSupportedException;
import com.realobjects.eop.bean.EditorBean;
import com.realobjects.eop.bean.custom.CustomDialogUtil;
import com.steadystate.css.parser.CSSOMParser;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.Hashtable;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.EtchedBorder;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.css.sac.InputSource;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.css.CSSStyleDeclaration;

public class InsertImageDialog extends JDialog implements ActionListener,PropertyChangeListener {
	/**
	 * Edited in place and shared with the caller, which reads the results from it after the dialog
	 * closes.
	 */
	private final Element imgNode;
	private InfiniteProgressPanel glassPane;
	private ResourceBundle stringBundle;

	private JComboBox 		blogListCombo;
	private JTextField 		locationField;
	private JButton			browseBtn;
	private JButton 		insertBtn;
	private JButton 		uploadAndInsertBtn;
	private JButton 		cancelBtn;
	
	private JToggleButton	wrapNoneBtn;
	private JToggleButton	wrapRightBtn;
	private JToggleButton	wrapLeftBtn;
	private JToggleButton	alignTopBtn;
	private JToggleButton	alignBottomBtn;
	
	private JTextField 		titleField;
	private JTextField 		altField;
	private JFormattedTextField 	widthField;
	private JFormattedTextField		heightField;
	private JLabel			aspectControlIcon;
	private JTextField		borderField;
	private JTextField 		classField;
	private JTextField 		spacingField;
	private JTextField		styleField;
	private ImagePreview 	imagePreview;
	/**
	 * Stays null while the element already has a source, width and height, so the first preview
	 * load keeps those stored sizes. modelToView sets it to an empty Dimension otherwise, so that
	 * first load copies the real image size into the fields. It is set after every load, so each
	 * later load overwrites the fields.
	 */
	private Dimension		originalImageSize;
	/**
	 * Parsed style attribute; viewToModel replaces it with a reparse of the style field, then
	 * applies the wrap and spacing choices on top.
	 */
	private CSSStyleDeclaration imgStyle;

	/**
	 * Set only by doOk, so closing by Escape, window close or cancel all leave it false.
	 */
	private boolean			clickedOk;
	private boolean			aspectLocked;
	/**
	 * Raised while code writes the size fields, so propertyChange skips its aspect-ratio
	 * adjustment for those writes.
	 */
	private boolean			imageSizeIsAdjusting;
	
	/**
	 * Style for newly inserted images, also used as the fallback when the element's style fails to
	 * parse.
	 */
	private static final String DEFAULT_STYLE = "margin:5px;";
	
	// ~ Constructors ---------------------------------------------------------------------------------------------------------------------------
	
	public InsertImageDialog(Frame parent,Blog selectedBlog,Element imgNode) {
		super(parent);
		this.imgNode = imgNode;
		// DOM getAttribute gives an empty string for a missing attribute, so an element without a
		// style parses as an empty declaration.
		StringReader r = new StringReader(imgNode.getAttribute("style"));
		InputSource s = new InputSource(r);
		CSSOMParser p = new CSSOMParser();
		try {
			imgStyle = p.parseStyleDeclaration(s);
		} catch (IOException ioe) {
			Logger.error("Cannot parse CSS style, using default",ioe);
			r = new StringReader(DEFAULT_STYLE);
			s = new InputSource(r);
			try {
				imgStyle = p.parseStyleDeclaration(s);
			} catch (IOException ioe2) {
				imgStyle = null;
			}
		}
		// Order matters: modelToView needs both the components and imgStyle to exist.
		initializeComponents();
		blogListCombo.setSelectedItem(selectedBlog);
		modelToView();
		this.pack();
		locationField.requestFocusInWindow();
	}
	
	// ~ Methods ----------------------------------------------------------------------------------------------------------------------
	
	private void initializeComponents() {
		this.setModal(true);
		// Closing the window goes through doCancel via the listener, the same path as Escape and
		// the cancel button.
		this.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				doCancel();
			}
		});
		
		KeyStroke ks = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE,0,false);
		Action escape = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				doCancel();
			}
		};
		// Bound at window level so Escape cancels whichever child has the focus.
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(ks,"ESCAPE");
		getRootPane().getActionMap().put("ESCAPE",escape);
		// Covers the dialog and shows progress text while an upload runs.
		glassPane = new InfiniteProgressPanel("",12,(float)0.7,10f,1);
		this.setGlassPane(glassPane);
		// Must load before any panel is built, since each panel reads its labels from this bundle.
		stringBundle = UIUtils.getStringsBundle();
		this.setTitle(stringBundle.getString("insert_image_title"));
		// Initialize the image properties layout and all the components
		JTabbedPane imgTabPane = new JTabbedPane();
		imgTabPane.add("Basic",createWrappingStylePanel());
		imgTabPane.add("Advanced",createAdvancedPropertiesPanel());
		// Location panel at top left with the tabs below it; the preview spans rows 1 to 3 on the
		// right, and the button bar spans all three columns in row 4.
		FormLayout        layout   = new FormLayout("pref:grow, 3dlu, pref","pref, 3dlu, pref, pref"); // 3 columns, 4 rows
		PanelBuilder      builder  = new PanelBuilder(layout);
		CellConstraints   cc       = new CellConstraints();
		builder.add(createImageLocationPanel(),cc.xy(1,1));
		builder.add(imgTabPane,cc.xy(1,3));
		builder.add(createImagePreviewPanel(),cc.xywh(3,1,1,3));
		builder.add(createButtonBar(),  cc.xyw(1, 4, 3));
		builder.setDefaultDialogBorder(); // standard dialog border
		getContentPane().add(builder.getPanel());
	}

	private JComponent createImageLocationPanel() {
		// Its action events reach actionPerformed, which enables upload only for blogs whose
		// platform supports file uploads.
		blogListCombo = new JComboBox(BriteriaApp.blogs.getComboBoxModel());
		blogListCombo.addActionListener(this);
		locationField = new JTextField();
		UIUtils.addStandardMenuToTextField(locationField);
		// Pressing Enter here fires an action that reloads the preview from the typed URI.
		locationField.addActionListener(this);
		browseBtn = new JButton(stringBundle.getString("insert_image_browse"));
		browseBtn.addActionListener(this);
		FormLayout        layout   = new FormLayout("right:pref, 3dlu, min(100dlu;pref):grow","pref, 3dlu, pref, 3dlu, pref"); // 3 columns, 5 rows
		PanelBuilder      builder  = new PanelBuilder(layout);
		CellConstraints   cc       = new CellConstraints();
		builder.add(blogListCombo,cc.xyw(1,1,3));
		builder.addLabel(stringBundle.getString("insert_image_location"),cc.xy(1,3));
		builder.add(locationField,cc.xy(3,3));
		builder.add(browseBtn,cc.xy(3,5,"right, center"));
		return builder.getPanel();
	}
	
	private JComponent createWrappingStylePanel() {
		// The group makes the five toggles mutually exclusive, and "none" is preselected so a wrap
		// choice is in place even if modelToView matches none.
		ButtonGroup iconGroup = new ButtonGroup();
		wrapNoneBtn = new JToggleButton(UIUtils.getIcon("img_wrap_none"));
		wrapNoneBtn.setText(stringBundle.getString("insert_image_align_none"));
		wrapNoneBtn.setVerticalTextPosition(AbstractButton.BOTTOM);
		wrapNoneBtn.setHorizontalTextPosition(AbstractButton.CENTER);
		wrapNoneBtn.setSelected(true);
		iconGroup.add(wrapNoneBtn);
		wrapRightBtn = new JToggleButton(UIUtils.getIcon("img_wrap_right"));
		wrapRightBtn.setText(stringBundle.getString("insert_image_align_right"));
		wrapRightBtn.setVerticalTextPosition(AbstractButton.BOTTOM);
		wrapRightBtn.setHorizontalTextPosition(AbstractButton.CENTER);
		iconGroup.add(wrapRightBtn);
		wrapLeftBtn = new JToggleButton(UIUtils.getIcon("img_wrap_left"));
		wrapLeftBtn.setText(stringBundle.getString("insert_image_align_left"));
		wrapLeftBtn.setVerticalTextPosition(AbstractButton.BOTTOM);
		wrapLeftBtn.setHorizontalTextPosition(AbstractButton.CENTER);
		iconGroup.add(wrapLeftBtn);
		alignTopBtn = new JToggleButton(UIUtils.getIcon("img_align_top"));
		alignTopBtn.setText(stringBundle.getString("insert_image_align_top"));
		alignTopBtn.setVerticalTextPosition(AbstractButton.BOTTOM);
		alignTopBtn.setHorizontalTextPosition(AbstractButton.CENTER);
		iconGroup.add(alignTopBtn);
		alignBottomBtn = new JToggleButton(UIUtils.getIcon("img_align_bottom"));
		alignBottomBtn.setText(stringBundle.getString("insert_image_align_bottom"));
		alignBottomBtn.setVerticalTextPosition(AbstractButton.BOTTOM);
		alignBottomBtn.setHorizontalTextPosition(AbstractButton.CENTER);
		iconGroup.add(alignBottomBtn);
		FormLayout        layout   = new FormLayout("pref:grow","pref, 6dlu, pref"); // 1 column, 3 rows
		PanelBuilder      builder  = new PanelBuilder(layout);
		CellConstraints   cc       = new CellConstraints();
		builder.addSeparator(stringBundle.getString("insert_image_wrapping_style"));
		ButtonBarBuilder buildButtons = new ButtonBarBuilder();
		buildButtons.addFixed(wrapNoneBtn);
		buildButtons.addRelatedGap();
		buildButtons.addFixed(wrapRightBtn);
		buildButtons.addRelatedGap();
		buildButtons.addFixed(wrapLeftBtn);
		buildButtons.addRelatedGap();
		buildButtons.addFixed(alignTopBtn);
		buildButtons.addRelatedGap();
		buildButtons.addFixed(alignBottomBtn);
		builder.add(buildButtons.getPanel(),cc.xy(1,3));
		builder.setBorder(Borders.createEmptyBorder("3dlu, 3dlu, 3dlu, 3dlu"));
		return builder.getPanel();
	}
	
	private JComponent createAdvancedPropertiesPanel() {
		titleField = new JTextField();
		altField = new JTextField();
		// Integer-only parsing with no grouping accepts "1200" rather than "1,200" and yields Long
		// values, which propertyChange casts to.
		NumberFormat format = DecimalFormat.getInstance();
		format.setParseIntegerOnly(true);
		format.setGroupingUsed(false);
		widthField = new JFormattedTextField(format);
		// The "value" property changes only when an edit commits, and that drives the aspect-ratio
		// link.
		widthField.addPropertyChangeListener("value",this);
		heightField = new JFormattedTextField(format);
		heightField.addPropertyChangeListener("value",this);
		aspectControlIcon = new JLabel(UIUtils.getIcon("lockedaspect"));
		// Each click flips aspectLocked and swaps the icon to match; the dialog starts locked.
		aspectControlIcon.addMouseListener(new MouseAdapter(){
			public void mouseClicked(MouseEvent e) {
				if(e.getSource() == aspectControlIcon) {
					if (aspectLocked) {
						aspectControlIcon.setIcon(UIUtils.getIcon("unlockedaspect"));
					}
					else {
						aspectControlIcon.setIcon(UIUtils.getIcon("lockedaspect"));
					} 
					aspectLocked = !aspectLocked;
				}
			}});
		aspectLocked = true;
		borderField = new JTextField();
		classField = new JTextField();
		spacingField = new JTextField();
		styleField = new JTextField();
		FormLayout   layout   = new FormLayout("right:default, 3dlu, default:grow, 3dlu, right:default, 3dlu, default:grow, default","pref, 3dlu, pref, 3dlu, pref, 3dlu, pref, 3dlu, pref"); // 8 columns, 9 rows
		// Columns 3 and 7 are grouped so the two input columns keep equal widths.
		layout.setColumnGroups(new int[][]{{3, 7}});
		PanelBuilder builder  = new PanelBuilder(layout);
		CellConstraints   cc       = new CellConstraints();
		builder.addLabel(stringBundle.getString("insert_image_img_alt"),cc.xy(1,1));
		builder.add(altField,cc.xyw(3,1,6));
		builder.addLabel(stringBundle.getString("insert_image_img_title"),cc.xy(1,3));
		builder.add(titleField,cc.xyw(3,3,6));
		builder.addLabel(stringBundle.getString("insert_image_img_width"),cc.xy(1,5));
		builder.add(widthField,cc.xy(3,5));
		builder.addLabel(stringBundle.getString("insert_image_img_height"),cc.xy(5,5));
		builder.add(heightField,cc.xy(7,5));
		builder.add(aspectControlIcon,cc.xy(8,5));
		builder.addLabel(stringBundle.getString("insert_image_img_border"),cc.xy(1,7));
		builder.add(borderField,cc.xy(3,7));
		builder.addLabel(stringBundle.getString("insert_image_img_spacing"),cc.xy(5,7));
		builder.add(spacingField,cc.xyw(7,7,2));
		builder.addLabel(stringBundle.getString("insert_image_img_class"),cc.xy(1,9));
		builder.add(classField,cc.xy(3,9));
		builder.addLabel(stringBundle.getString("insert_image_img_style"),cc.xy(5,9));
		builder.add(styleField,cc.xyw(7,9,2));
		builder.setBorder(Borders.createEmptyBorder("3dlu, 3dlu, 3dlu, 3dlu"));
		return builder.getPanel();
	}

	private JComponent createImagePreviewPanel() {
		JPanel panel = new JPanel(new BorderLayout());
		// Its action events mark a newly loaded image, and actionPerformed reads the image size
		// from it.
		imagePreview = new ImagePreview(new Dimension(150,150));
		imagePreview.addActionListener(this);
		panel.add(imagePreview,BorderLayout.CENTER);
		panel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED),"Image Preview"));
		return panel;
	}

	private JComponent createButtonBar() {
		insertBtn = new JButton(stringBundle.getString("insert_image_insert"));
		insertBtn.addActionListener(this);
		uploadAndInsertBtn = new JButton(stringBundle.getString("insert_image_upload_and_insert"));
		// Insert is the initial default button; modelToView may switch the default to
		// upload-and-insert.
		this.getRootPane().setDefaultButton(insertBtn);
		uploadAndInsertBtn.addActionListener(this);
		// Relies on the combo already existing, because the location panel is built before the
		// button bar.
		uploadAndInsertBtn.setEnabled(((Blog)blogListCombo.getSelectedItem()).supportsFileUploads());
		cancelBtn = new JButton(stringBundle.getString("cancel"));
		cancelBtn.addActionListener(this);
		ButtonBarBuilder builder = new ButtonBarBuilder();
		builder.addGlue();
		builder.addFixed(uploadAndInsertBtn);
		builder.addRelatedGap();
		builder.addGridded(insertBtn);
		builder.addRelatedGap();
		builder.addGridded(cancelBtn);
		builder.setBorder(Borders.BUTTON_BAR_GAP_BORDER); // uses a special border with larger gaps for a dialog button bar
		return builder.getPanel();
	}
	
	/**
	 * Field values are read here on the event thread, because construct runs on a worker thread.
	 * On failure the message is shown and the dialog stays open; on success doOk writes the
	 * element and closes it.
	 */
	private void doUploadAndInsert() {
		final InsertImageDialog owner = this;
		glassPane.setText(stringBundle.getString("insert_image_uploading"));
		glassPane.start();
		// read on the event thread, for the upload
		final String location = locationField.getText();
		final Blog blog = (Blog)blogListCombo.getSelectedItem();
		SwingWorker w = new SwingWorker(){
			public Object construct() {
				// Upload the image file to the blog service
				return doUpload(location, blog);
			}

			public void finished() {
				glassPane.stop();
				String errorMsg = (String)get();
				if (errorMsg != null) {
					JOptionPane.showMessageDialog(owner,errorMsg,stringBundle.getString("error"),JOptionPane.ERROR_MESSAGE);
				}
				else {
					doOk();
				}
			}
		};
		w.start();
	}

	/**
	 * clickedOk is set before dispose, so when the modal setVisible returns, the caller sees that
	 * the action was not cancelled.
	 */
	private void doOk() {
		clickedOk = true;
		viewToModel();
		this.dispose();
	}

	protected void doCancel() {
		this.dispose();
	}

	public boolean isActionCancelled() {
		return !clickedOk;
	}

	/**
	 * Empty fields become empty attributes, not removed ones. If the style field fails to parse,
	 * the previous declaration is kept and the toggles still apply.
	 */
	private void viewToModel() {
		imgNode.setAttribute("src",locationField.getText());
		imgNode.setAttribute("alt",altField.getText());
		imgNode.setAttribute("title",titleField.getText());
		imgNode.setAttribute("width",widthField.getText());
		imgNode.setAttribute("height",heightField.getText());
		imgNode.setAttribute("border",borderField.getText());
		imgNode.setAttribute("class",classField.getText());
		// the style as edited, then the wrap and spacing chosen
		try {
			imgStyle = new CSSOMParser().parseStyleDeclaration(new InputSource(new StringReader(styleField.getText())));
		} catch (IOException ioe) {
			Logger.error("Cannot parse CSS style, keeping the previous one",ioe);
		}
		if (wrapNoneBtn.isSelected()) {
			imgStyle.removeProperty("float");
			imgNode.removeAttribute("align");
		}
		else if (wrapRightBtn.isSelected()) {
			// wrapRightBtn gives float:left and wrapLeftBtn gives float:right; modelToView maps
			// them back the same way. The empty third argument sets no priority.
			imgStyle.setProperty("float","left","");
			imgNode.removeAttribute("align");
		}
		else if (wrapLeftBtn.isSelected()) {
			imgStyle.setProperty("float","right","");
			imgNode.removeAttribute("align");
		}
		else if (alignTopBtn.isSelected()) {
			imgStyle.removeProperty("float");
			imgNode.setAttribute("align","top");
		}
		else if (alignBottomBtn.isSelected()) {
			imgStyle.removeProperty("float");
			imgNode.setAttribute("align","bottom");
		}
		// Spacing is applied after the reparse, so it overrides any margin typed into the style
		// field; an empty spacing field removes margin.
		if (spacingField.getText().length() > 0) {
			imgStyle.setProperty("margin",spacingField.getText(),"");
		}
		else {
			imgStyle.removeProperty("margin");
		}
		String s = imgStyle.getCssText();
		// Strips one leading "{" and one trailing "}", e.g. "{margin: 5px}" becomes "margin: 5px".
		imgNode.setAttribute("style",s.replaceAll("^\\{|\\}$",""));
	}

	/**
	 * A src starting with "imgsrc" is shown without that prefix and makes upload-and-insert the
	 * default button. substring(6) drops exactly the six prefix characters, e.g.
	 * "imgsrcfile:/a.png" loads "file:/a.png".
	 */
	private void modelToView() {
		locationField.setText(imgNode.getAttribute("src").replaceFirst("^imgsrc", ""));
		if (!imgNode.getAttribute("src").equals("")) {
			String imgLoc = "";
			if (imgNode.getAttribute("src").startsWith("imgsrc")) {
				imgLoc = imgNode.getAttribute("src").substring(6);
				this.getRootPane().setDefaultButton(uploadAndInsertBtn);
			}
			else {
				imgLoc = imgNode.getAttribute("src");
				this.getRootPane().setDefaultButton(insertBtn);
			}
			try {
				URI loc = new URI(imgLoc);
				imagePreview.loadImage(loc);
				// Once the existing source parses, the insert button shows the OK label.
				insertBtn.setText(stringBundle.getString("ok"));
			}
			catch(URISyntaxException e) {
				Logger.warn("The image URI is not valid");
			}
		}
		else{
			// With no source yet, Enter triggers upload-and-insert.
			this.getRootPane().setDefaultButton(uploadAndInsertBtn);
		}
		altField.setText(imgNode.getAttribute("alt"));
		titleField.setText(imgNode.getAttribute("title"));
		String w = imgNode.getAttribute("width");
		String h = imgNode.getAttribute("height");
		// Stored sizes are used only when src, width and height are all present. E.g. width "120"
		// with an empty height takes the else branch, and the next preview load fills both fields
		// from the image.
		if (locationField.getText().length() != 0 && w.length() != 0 && h.length() != 0) {
			widthField.setText(w);
			heightField.setText(h);
		}
		else {
			originalImageSize = new Dimension();
		}
		borderField.setText(imgNode.getAttribute("border"));
		classField.setText(imgNode.getAttribute("class"));
		// A float takes precedence over align. Float values other than left or right, and align
		// values other than top or bottom, leave the current toggle selected.
		String str = imgStyle.getPropertyValue("float");
		String align = imgNode.getAttribute("align"); 
		if (align.equals("") && str.equals(""))	{
			wrapNoneBtn.setSelected(true);
		}
		else {
			if (!str.equals("")) {
				if (str.equals("left")) {
					wrapRightBtn.setSelected(true);
				}
				else if (str.equals("right")) {
					wrapLeftBtn.setSelected(true);
				}
			}
			else if (align.equals("top")) {
				alignTopBtn.setSelected(true);
			}
			else if (align.equals("bottom")) {
				alignBottomBtn.setSelected(true);
			}
		}
		// The style field shows the whole declaration, float and margin included. viewToModel
		// reparses it and then reapplies the toggles and spacing over it.
		spacingField.setText(imgStyle.getPropertyValue("margin"));
		String s = imgStyle.getCssText();
		styleField.setText(s.replaceAll("^\\{|\\}$",""));
	}

    public Element getImgNode() {
    	return imgNode;
    }

    @SuppressWarnings("serial")
	public static class InsertImageAction extends AbstractAction {
	    public void actionPerformed(ActionEvent e) {
	    	String actionId = (String)this.getValue("ACTIONID");
	    	EditorBean coreApi = (EditorBean)this.getValue("apiobject");
	    	Hashtable eopData = (Hashtable)this.getValue("EOPDATA");
	    	Hashtable attribs = (Hashtable)eopData.get("attributes");
	    	// A throwaway DOM document only hosts a standalone img element for the dialog to edit.
	    	DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
	    	DocumentBuilder b = null;
			try {
				b = f.newDocumentBuilder();
			} catch (ParserConfigurationException ex) {
				Logger.error("Error creating document builder",ex);
			}
	    	Document doc = b.newDocument();
	    	Element imgNode = doc.createElement("img");
	    	doc.appendChild(imgNode);
			// IMAGEPROPERTIES copies the existing image's attributes; any other action id starts a
			// new image.
			if (actionId.equals("IMAGEPROPERTIES")){
				imgNode.setAttribute("src",(String)attribs.get("src"));
				imgNode.setAttribute("alt",(String)attribs.get("alt"));
				imgNode.setAttribute("title",(String)attribs.get("title"));
				imgNode.setAttribute("width",(String)attribs.get("width"));
				imgNode.setAttribute("height",(String)attribs.get("height"));
				imgNode.setAttribute("border",(String)attribs.get("border"));
				imgNode.setAttribute("align",(String)attribs.get("align"));
				imgNode.setAttribute("class",(String)attribs.get("class"));
				imgNode.setAttribute("style",(String)attribs.get("style"));
			}
			else {
				String actionCommand = e.getActionCommand();
				// A source preset from an "imgsrc" action command gets empty width and height, so
				// modelToView takes its no-size branch and the dialog fills the sizes from the
				// loaded image.
				if (actionCommand != null && actionCommand.startsWith("imgsrc")) {
					imgNode.setAttribute("src",actionCommand);
					imgNode.setAttribute("width","");
					imgNode.setAttribute("height","");
				}
				imgNode.setAttribute("style",DEFAULT_STYLE);
			}
			PostEditor owner =  UIUtils.findPostEditorParent(coreApi);
			// The dialog is modal, so setVisible blocks until it is disposed.
			InsertImageDialog d = new InsertImageDialog(owner,owner.getSelectedBlog(),imgNode);
			CustomDialogUtil.centerOnComponent(owner,d);
			d.setVisible(true);
			putValue("cancelaction",new Boolean(d.isActionCancelled()));
			if (!d.isActionCancelled()) {
				// src and alt are always put; align is turned into null when empty so setAttribute
				// removes it. DOM getAttribute returns "" rather than null, so the other keys are
				// always stored, possibly empty.
				attribs.put("src",imgNode.getAttribute("src"));
				attribs.put("alt",imgNode.getAttribute("alt"));
				setAttribute(attribs,"title",imgNode.getAttribute("title"));
				setAttribute(attribs,"width",imgNode.getAttribute("width"));
				setAttribute(attribs,"height",imgNode.getAttribute("height"));
				setAttribute(attribs,"border",imgNode.getAttribute("border"));
				setAttribute(attribs,"align",imgNode.getAttribute("align").equals("") ? null: imgNode.getAttribute("align"));
				setAttribute(attribs,"class",imgNode.getAttribute("class"));
				setAttribute(attribs,"style",imgNode.getAttribute("style"));
			}
		}
	    
	    @SuppressWarnings("unchecked")
		private void setAttribute(Hashtable attribs,String name,String value) {
	    	if (value != null) {
	    		attribs.put(name,value);
	    	}
	    	else {
	    		attribs.remove(name);
	    	}
	    }

	}
    
	private void doBrowse() {
		// FileDialog returns a null file name when the user cancels.
		FileDialog fd = new FileDialog(new Frame(),stringBundle.getString("insert_image_browse_title"));
		fd.setMode(FileDialog.LOAD);
		fd.setVisible(true);
		String filename = fd.getFile();
		if (filename != null) {
			String location = fd.getDirectory() + filename;
			location = location.replaceAll("\\\\","/");
			try {
				URI uri = new URI("file","",'/' + location,null);
				locationField.setText(uri.toString());
				imagePreview.loadImage(uri);
			}
			catch (URISyntaxException e) {
				Logger.error("Error creating URI for location: " + location,e);
			}
		}
	}

	/**
	 * Runs on the worker thread and returns null on success or a localized message. The bytes come
	 * from the preview's image file; location only supplies the upload name through File.getName.
	 */
	private String doUpload(String location, Blog blog) {
		String errorMsg = null;
		try {
			Logger.debug("Uploading file: " + imagePreview.getImageFile().getAbsolutePath());
			String uploadFilename = new File(location).getName();
			Logger.debug("Uploading to file: " + uploadFilename);
			location = blog.uploadFile(imagePreview.getImageFile(),uploadFilename);
			// The service's returned location has spaces encoded as %20 and is written to the
			// field through invokeLater, so the Swing component is touched only on the event
			// thread.
			final String uploaded = location.replaceAll(" ","%20");
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					locationField.setText(uploaded);
				}
			});
			Logger.debug("Location: " + uploaded);
		} catch (BlogOperationNotSupportedException e) {
			errorMsg = stringBundle.getString("insert_image_upload_unsupported");
		} catch (BlogOperationFormatNotSupportedException e) {
			errorMsg = stringBundle.getString("insert_image_format_unsupported");
		} catch (Exception e) {
			Logger.error("Error uploading file: " + e.getMessage());
			Object[] args = new Object[1];
			args[0] = e.getMessage();
			errorMsg = MessageFormat.format(stringBundle.getString("insert_image_upload_error"),args);
		}
		return errorMsg;
	}

	/**
	 * Dispatches on the event source, since this dialog listens to the combo, the buttons, the
	 * location field and the preview.
	 */
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == browseBtn) {
			doBrowse();
		}
		else if (e.getSource() == uploadAndInsertBtn) {
			doUploadAndInsert();
		}
		else if (e.getSource() == locationField) {
    		try {
    			URI uri = new URI(locationField.getText());
    			imagePreview.loadImage(uri);
    		}
    		catch(URISyntaxException ex) {
    			Logger.warn("The image URI is not valid");
				JOptionPane.showMessageDialog(this,stringBundle.getString("insert_image_location_error"),stringBundle.getString("error"),JOptionPane.ERROR_MESSAGE);
    		}
    	}
		else if (e.getSource() == imagePreview) {
			// See originalImageSize: the fields are overwritten only when it is non-null, and the
			// flag around the writes stops them from driving the aspect link.
			Dimension newDim = imagePreview.getImageSize();
			if (originalImageSize != null) {
				imageSizeIsAdjusting = true;
				widthField.setText(String.valueOf(newDim.width));
				heightField.setText(String.valueOf(newDim.height));
				imageSizeIsAdjusting = false;
			}
			originalImageSize = newDim;
		}
		else if (e.getSource() == insertBtn) {
			boolean isBlogUploadSupported = (BlogPlatforms.supportsFileUploads(((Blog)blogListCombo.getSelectedItem()).getPlatform()));
			// For a file: URL on a blog that supports uploads, the user chooses between uploading
			// and inserting the local link. Otherwise a warning is shown and the local link is
			// inserted anyway.
			if (locationField.getText().startsWith("file:")) {
				if (isBlogUploadSupported) {
					if (JOptionPane.showConfirmDialog(this,stringBundle.getString("insert_image_confirm_local"),stringBundle.getString("insert_image_confirm_local_title"),JOptionPane.YES_NO_OPTION,JOptionPane.INFORMATION_MESSAGE) == JOptionPane.YES_OPTION) {
						doUploadAndInsert();
					}
					else {
						doOk();
					}
				}
				else {
					JOptionPane.showMessageDialog(this,stringBundle.getString("insert_image_local_image_warn"),stringBundle.getString("insert_image_local_image_warn_title"),JOptionPane.WARNING_MESSAGE);
					doOk();
				}
			}
			else {
				doOk();
			}
		}
		else if (e.getSource() == cancelBtn) {
			doCancel();
		}
		else if (e.getSource() == blogListCombo) {
			boolean isBlogUploadSupported = (BlogPlatforms.supportsFileUploads(((Blog)blogListCombo.getSelectedItem()).getPlatform()));
			uploadAndInsertBtn.setEnabled(isBlogUploadSupported);
		}
	}

	/**
	 * When the aspect is locked, editing one size sets the other from the preview image's ratio,
	 * rounded up. E.g. for 400x300 a width of 200 gives height ceil(150.0)=150, and a width of 201
	 * gives ceil(150.75)=151. The flag is raised before setValue, so the other field's change
	 * event is ignored instead of recalculating back. A cleared value or no image size changes
	 * nothing.
	 */
	public void propertyChange(PropertyChangeEvent e) {
		if (e.getSource() == widthField || e.getSource() == heightField) {
			if (!imageSizeIsAdjusting) {
				if (aspectLocked) {
					imageSizeIsAdjusting = true;
					Long val = (Long)e.getNewValue();
					Dimension imgDim = imagePreview.getImageSize();
					Double dVal;
					if (val == null || imgDim == null) {
						imageSizeIsAdjusting = false;
						return;
					}
					if (e.getSource() == widthField) {
						dVal = new Double(Math.ceil(val.longValue()*imgDim.getHeight()/imgDim.getWidth()));
						heightField.setValue(new Long(dVal.longValue()));
					}
					else {
						dVal = new Double(Math.ceil(val.longValue()*imgDim.getWidth()/imgDim.getHeight()));
						widthField.setValue(new Long(dVal.longValue()));
					}
					imageSizeIsAdjusting = false;
				}
			}
		}
	}
}

package com.briteria.ui;

import com.pelritec.util.CalendarScreen;
import com.jgoodies.forms.builder.ButtonBarBuilder;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.briteria.Logger;
import com.briteria.BriteriaApp;
import com.briteria.data.Blog;
import com.briteria.data.BlogPost;
import com.briteria.data.Category;
import com.briteria.data.Preferences;
import com.briteria.data.dao.BlogDAO;
import com.briteria.data.dao.BlogPostDAO;
import com.briteria.persistence.HibernateUtil;
import com.briteria.persistence.BriteriaPersistenceException;
import com.briteria.publishing.BlogUtil;
import com.briteria.publishing.xmlrpc.BlogOperationException;
import com.briteria.publishing.xmlrpc.Ping;
import com.briteria.util.EscapeCharacters;
import com.realobjects.eop.bean.EditorBean;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.hibernate.Hibernate;

/**
 * Used for editing of blog posts. It has a title field, an HTML editor, and a panel with
 * various post properties, such as categories. Though it is only possible to edit one
 * post at the time, multiple instances can be run.
 *
 */
public class PostEditor extends JFrame
            implements ItemListener, WindowListener, DocumentListener {

    /**
     * Beginning of a blog entry.
     */
    private static final String PRE_ENTRY_CONTENT =
                "<!DOCTYPE html SYSTEM \"xhtml1-transitional-embed.dtd\">" +
                "<html><head><title></title></head><body>";
    /** Ending of a blog entry. */
    private static final String POST_ENTRY_CONTENT = "</body></html>";
    /** Content of a new blog post. If the <em>Post Editor</em> option "Add Briteria tagline
     * to new posts" is enabled, the content will also contain a "Powered by Briteria"
     * text to advertise the application used to create the post.
     */
    private static final String NEW_POST_CONTENT = "<p>&nbsp;</p>";
    /**
     * Used instead of NEW_POST_CONTENT when the tagline preference is set. Both start with the
     * same empty paragraph.
     */
    private static final String NEW_POST_CONTENT_WITH_TAGLINE = "<p>&nbsp;</p>" +
            "<p style=\"color:#008;text-align:right;\"><small><em>Powered by</em> " +
            "<a href=\"http://www.blogeditor.example/\">Briteria</a></small></p>";
    /** Resource bundle with localized strings. */
    private ResourceBundle stringBundle;
    /** The edited post. */
    private BlogPost thePost;
    /** Is the post new? */
    private boolean newPost;
    /** The creation date of the post. */
    private Date dateCreated;
    /** Are there any items to be added to editor content after opening? */
    private boolean needToAddItems = false;
    /** Elements to be added to the editor content over the current caret position. */
    private List newPostItems;
    /** Action used to save and publish the post. */
    private SaveAndPostAction saveAndPostAction;
    private SaveAction saveAction;
    private NewPostAction newPostAction;
    private EditorBean editor;
    /** Blog post title. */
    private JTextField titleField;
    /** Blog post creation date. */
    private JTextField dateField;
    private JTextField datePublished;
    private JCheckBox allowCommentsButton;
    private JCheckBox allowTrackbacksButton;
    private CheckboxList categoriesList;
    private JComboBox blogList;
    /** Divides the panels with the post properties and the editor. */
    private JSplitPane editorAndPropsSplitter;
    private JPanel postPropertiesPanel;
    private InfiniteProgressPanel glassPane;
    private JList trackbacksList;
    private CalendarScreen calscr;
    /** Indicates whether the post is published or not. */
    private JLabel postStatusLabel;
    /** The status bar. */
    private Box statusBar;
    private JButton setDateFieldBtn;
    private JButton nowDateBtn;

    /**
     * Creates a blank editor for a new post. The post is in the first blog.
     */
    public PostEditor() {
        // Delegates with the first blog in the application's list.
        this((Blog) BriteriaApp.blogs.get(0));
    }

    /**
     * Creates a blank editor for a new post, with data from the supplied list. This
     * data, which is usally dragged into the application, is added over the current
     * caret position when the editor is opened.
     * @param newPostItems List of items for the new post
     */
    public PostEditor(List newPostItems) {
        // Create a new post
        newPost = true;
        // The items are inserted in windowOpened(), once the window is showing.
        needToAddItems = true;
        // Copied, so later changes to the caller's list do not reach the editor.
        this.newPostItems = new Vector(newPostItems);
        thePost = new BlogPost();
        thePost.setBlog((Blog) BriteriaApp.blogs.get(0));
        if (BriteriaApp.preferences.getBoolean(Preferences.POST_EDITOR_TAGLINE)) {
            thePost.setContent(NEW_POST_CONTENT_WITH_TAGLINE);
        } else {
            thePost.setContent(NEW_POST_CONTENT);
        }
        thePost.setDateCreated(new Date());
        initializeComponents();
    }

    /**
     * Creates a blank editor for a new post for the supplied blog.
     * @param blog The blog to create the post in
     */
    public PostEditor(Blog blog) {
        // Create a new post
        newPost = true;
        thePost = new BlogPost();
        thePost.setBlog(blog);
        if (BriteriaApp.preferences.getBoolean(Preferences.POST_EDITOR_TAGLINE)) {
            thePost.setContent(NEW_POST_CONTENT_WITH_TAGLINE);
        } else {
            thePost.setContent(NEW_POST_CONTENT);
        }
        thePost.setDateCreated(new Date());
        initializeComponents();
    }

    /**
     * Creates an editor for the supplied post. The data from the post is displayed,
     * it can be modified and saved.
     * @param post The post to edit.
     */
    public PostEditor(BlogPost post) {
        newPost = false;
        thePost = post;
        initializeComponents();
    }

    /**
     * Initializes all components, and adds all listeners.
     */
    private void initializeComponents() {
        // Window settings
        setIconImage(UIUtils.getIcon("briteria").getImage());
        // Closing goes through windowClosing() and closeEditor(), which keeps the window open when
        // the save prompt says so.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(this);
        // Get a reference to the string bundle for localization
        stringBundle = UIUtils.getStringsBundle();
        // Create the glass pane
        glassPane = new InfiniteProgressPanel("", 12, 0.7f, 10.0f, 1);
        setGlassPane(glassPane);
        // Initialize actions
        saveAndPostAction = new SaveAndPostAction(thePost.isPosted());
        saveAction = new SaveAction();
        newPostAction = new NewPostAction();
        // Create the HTML editor component
        createHtmlEditor();
        // Separate the toolbar and the status bar from the main window content
        getContentPane().add(createToolbar(), BorderLayout.PAGE_START);
        getContentPane().add(createStatusBar(), BorderLayout.PAGE_END);
        // Create the right panel with all post data
        postPropertiesPanel = createPostPropertiesPanel();
        postPropertiesPanel.setMinimumSize(new Dimension(10, 10));
        // Create the left panel with the title field and the HTML editor
        JComponent editorPanel = createEditorPanel();
        editorPanel.setMinimumSize(new Dimension(10, 10));
        // Add all components to a splitter,
        // which can be collapsed to hide the post data panel
        editorAndPropsSplitter = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, editorPanel,
                postPropertiesPanel);
        UIUtils.removeSplitterBorder(editorAndPropsSplitter);
        // Gives 85% of extra width to the editor and 15% to the properties panel.
        editorAndPropsSplitter.setResizeWeight(0.85);
        // Finally, add the splitter to the window
        getContentPane().add(editorAndPropsSplitter, BorderLayout.CENTER);
        // Fill in all information from the post into the editor
        populateComponents();
        // Set up the menu bar
        createMenus();
        // Pack the window
        pack();
        titleField.requestFocusInWindow();
        // Set size and position
        setSize(BriteriaApp.preferences.getDimension(Preferences.POST_EDITOR_DIMENSION));
        setLocation(BriteriaApp.preferences.getPoint(Preferences.POST_EDITOR_POSITION));
        // Create the calendar screen
        calscr = new CalendarScreen(this);

    }

    /**
     * Creates the main panel with the title field and the editor.
     * @return The panel, with a toolbar with editor functionality at the top.
     */
    private JPanel createEditorPanel() {
        // Construct the components panel
        FormLayout layout = new FormLayout(
            "p, p:grow", // columns
            "5dlu, p, 5dlu, fill:p:grow,p,fill:p"); // rows
        JPanel panel = new JPanel(layout);
        panel.setBorder(BorderFactory.createEmptyBorder(0, 3, 0, 3));
        CellConstraints cc = new CellConstraints();
        // Title
        panel.add(new JLabel(stringBundle.getString("title") + ":"), cc.xy(1, 2));
        titleField = new JTextField();
        UIUtils.addStandardMenuToTextField(titleField);
        titleField.getDocument().addDocumentListener(this);
        panel.add(titleField, cc.xy(2, 2));
        // HTML editor
        panel.add(editor, cc.xyw(1, 4, 2));
        // Toolbar
        final JPanel editorPanel = new JPanel(new BorderLayout());
        editorPanel.add(new EditorToolbar(this, editor).createToolbar(), BorderLayout.PAGE_START);
        editorPanel.add(panel, BorderLayout.CENTER);
        return editorPanel;
    }

    /**
     * Set the post status label. It should show when the post was
     * last published, but only if it was published by the currently selected blog.
     */
    public void setStatus() {
        String statusText = null;
        // The publish date belongs to the post's own blog. While another blog is selected, or
        // before the first save, the post shows as a draft and the action offers to publish.
        if (newPost || (! (getSelectedBlog().equals(thePost.getBlog())))) {
            statusText = " " + stringBundle.getString("draft");
            saveAndPostAction.setPublished(false);
        } else {
            if (thePost.isPosted()) {
                Object[] args = { null };
                DateFormat formatter = DateFormat.getDateTimeInstance(DateFormat.LONG,
                        DateFormat.SHORT);
                String timezone = getSelectedBlog().getTimeZone();
                // The blog's time zone is used first, then the application-wide preference. The
                // same fallback is used in populateComponents() and the date chooser.
                if (timezone == null) timezone = BriteriaApp.preferences.getString(Preferences.TIMEZONE);
                formatter.setTimeZone(TimeZone.getTimeZone(timezone));
                String datePublishedStr = formatter.format(thePost.getDatePublished());
                args[0] = datePublishedStr;
                statusText = MessageFormat.format(stringBundle.getString("last_published_on"),
                        args);
            } else {
                statusText = " " + stringBundle.getString("draft");
            }
            saveAndPostAction.setPublished(thePost.isPosted());
        }
        postStatusLabel.setText(statusText);
    }

    /**
     * Creates an HTML editor component.
     */
    private void createHtmlEditor() {
        // Get configuration files from the source JAR
        URL configResource = BlogManager.class.getResource("editorConfig.xml");
        URL actionsConfigResource = BlogManager.class.getResource("editorActions.xml");
        // Create the HTML editor
        editor = new EditorBean();
        try {
            editor.setLicenseKey(BriteriaApp.roLicense);
            editor.setConfig(editor.getFileContents(configResource.toString(), "UTF8"));
            if (BriteriaApp.preferences.getBoolean(Preferences.POST_EDITOR_P_ON_ENTER)) {
                // The preference and the editor flag are inverted. With the paragraph-on-Enter
                // preference set, the alternate Enter action is disabled.
                editor.setConfig("<config><alternateenterkeyaction enabled=\"false\"/></config>");
            } else {
                editor.setConfig("<config><alternateenterkeyaction enabled=\"true\"/></config>");
            }
            editor.setActionsConfig(editor.getFileContents(actionsConfigResource.toString(), "UTF8"));
        } catch (Exception e) {
            // This is a rather serious problem, indicating a buggy installation
            Logger.error("Unable to configure HTML editor: " + e.getMessage());
            JOptionPane.showMessageDialog(this,
                    stringBundle.getString("post_editor_config_error"),
                    stringBundle.getString("error"),
                    JOptionPane.ERROR_MESSAGE);
            // On failure this returns before the DTD base, spellchecking, encoding and context
            // menu are set. The window is still built around this editor.
            return;
        }
        // Without this value, the editor does not find the external DTDs
        String dtdBase = PostEditor.class.getResource("").toString();
        editor.setDTDBase(dtdBase);
        // Enable spellchecking
        editor.setRealTimeSpellingEnabled(BriteriaApp.preferences.getBoolean(
                Preferences.POST_EDITOR_SPELLCHECK_AUTO));
        // Allow drag-and-drop when dropping onto editor content
        editor.setDragAndDropAction("DRAGNDROP");
        // All characters are normally encoded in UTF-8
        editor.setEncoding("UTF8");
        // Add the context menu
        editor.addMouseListener(new EditorContextMenu(editor));
    }

    /**
     * Create and configure the menus.
     */
    private void createMenus() {
        // Create the menu bar
        JMenuBar menuBar = MainMenuFactory.createEditorMenuBar(this, editor);
        setJMenuBar(menuBar);
    }

    /**
     * Create the panel with all post properties, such as creation date, categories etc.
     * @return The panel.
     */
    private JPanel createPostPropertiesPanel() {
        // Construct the components panel
        FormLayout layout = new FormLayout(
            "p:grow", // columns
            "p, 3dlu, p, 3dlu, p, 6dlu, p, 3dlu, p, 3dlu,"+
            "p, 6dlu, p, 3dlu, p, 6dlu, p, 6dlu, p, 3dlu, p, 3dlu, p"); // rows
        CellConstraints cc = new CellConstraints();
        FormLayout layout2;
        PanelBuilder builder;
        PanelBuilder builder2;
        ButtonBarBuilder buttonBarBuilder;
        // All the panels to put the components on
        dateField = new JTextField();
        dateField.setEditable(false);

        setDateFieldBtn = new JButton(stringBundle.getString("choose_date"));

        setDateFieldBtn.addActionListener(new ActionListener(){

        public void actionPerformed(final ActionEvent e){
                    // isCancled() is read right after setVisible(true), so this depends on the
                    // calendar screen blocking until it is closed.
                    calscr.setDate(dateCreated);
                    calscr.setVisible(true);

					if (!calscr.isCancled()) {
                    	DateFormat formatter = DateFormat.getDateTimeInstance(DateFormat.LONG,
                        	DateFormat.SHORT);
                    	String timezone = getSelectedBlog().getTimeZone();
                    	if (timezone == null) timezone = BriteriaApp.preferences.getString(Preferences.TIMEZONE);
                    	formatter.setTimeZone(TimeZone.getTimeZone(timezone));
                        // dateCreated changes only when a date was chosen. It is written to the
                        // post on the next save.
                        dateCreated = calscr.getSelectedDate();
                        dateField.setText(formatter.format(dateCreated));
    				}
                    }
        });
        nowDateBtn = new JButton(stringBundle.getString("now"));
        nowDateBtn.addActionListener(new ActionListener(){

        public void actionPerformed(final ActionEvent e){
                        DateFormat formatter = DateFormat.getDateTimeInstance(DateFormat.LONG,
                        DateFormat.SHORT);
                        dateCreated = new Date();
                        dateField.setText(formatter.format(dateCreated));
                    }
        });

        // Categories panel
        categoriesList = new CheckboxList();
        // The prototype string fixes the cell width instead of sizing the list to the longest
        // category name.
        categoriesList.setPrototypeCellValue("mmmmmmmmmmmmmm");
        categoriesList.setMinimumSize(new Dimension(100, 100));
        JButton refreshCategoriesButton = new JButton(new RefreshCategoriesAction());
        // Comments, pings and trackbacks panel
        allowCommentsButton = new JCheckBox(
                stringBundle.getString("allow_comments"));
        allowTrackbacksButton = new JCheckBox(
                stringBundle.getString("allow_trackbacks"));
        // Construct the panels from the supplied components
        builder = new PanelBuilder(layout);
        builder.setDefaultDialogBorder();
        // Date created
        builder.addSeparator(stringBundle.getString("date_created"), cc.xy(1, 1));
        builder.add(dateField, cc.xy(1, 3));
        buttonBarBuilder = new ButtonBarBuilder();
        buttonBarBuilder.addGridded(setDateFieldBtn);
        buttonBarBuilder.addRelatedGap();
        buttonBarBuilder.addGridded(nowDateBtn);
        builder.add(buttonBarBuilder.getPanel(), cc.xy(1,5, "right, center"));
        // Categories
        builder.addSeparator(stringBundle.getString("categories"), cc.xy(1, 9));
        builder.add(new JScrollPane(categoriesList), cc.xy(1, 11));
        builder.add(refreshCategoriesButton, cc.xy(1, 13, "right, center"));
        // Comments and trackbacks
        builder.add(allowCommentsButton, cc.xy(1, 15));
        builder.add(allowTrackbacksButton, cc.xy(1, 17));
        // Trackbacks URLs
        trackbacksList = new JList(new DefaultListModel());
        trackbacksList.setPrototypeCellValue("mmmmmmmmmmmmmm");
        trackbacksList.setMinimumSize(new Dimension(100, 100));
        // Two rows are visible, and further URLs scroll.
        trackbacksList.setVisibleRowCount(2);
        builder.addSeparator(stringBundle.getString("trackbacks"),
                cc.xy(1, 19));
        builder.add(new JScrollPane(trackbacksList),
                cc.xy(1, 21));
        // Buttons for modifying the trackbacks
        layout2 = new FormLayout("p, 3dlu, p", // columns
                "p"); // rows
        builder2 = new PanelBuilder(layout2);
        JButton addTrackbackButton = new JButton(stringBundle.getString("add"));
        addTrackbackButton.setToolTipText(
                stringBundle.getString("post_editor_add_trackback_tooltip"));
        addTrackbackButton.addActionListener(new ActionListener() {
             public void actionPerformed(final ActionEvent e) {
                String url = JOptionPane.showInputDialog(
                        trackbacksList,
                        stringBundle.getString("post_editor_add_trackback"),
                        stringBundle.getString("post_editor_add_trackback_title"),
                        JOptionPane.PLAIN_MESSAGE);
                // Null means the dialog was cancelled. An empty entry is ignored as well.
                if ( (url != null) && (url.length() > 0) ) {
                    // A literal space would break the space-separated format in which trackback
                    // URLs are stored.
                    url = url.replaceAll(" ", "%20");
                    ((DefaultListModel) trackbacksList.getModel()).addElement(url);
                }
            }
        });
        JButton deleteTrackbackButton = new JButton(stringBundle.getString("delete"));
        deleteTrackbackButton.setToolTipText(
                stringBundle.getString("post_editor_delete_trackback_tooltip"));
        deleteTrackbackButton.addActionListener(new ActionListener() {
                public void actionPerformed(final ActionEvent e) {
                    Object[] elements = trackbacksList.getSelectedValues();
                    for (int i=0; i < elements.length; i++) {
                        ((DefaultListModel) trackbacksList.getModel()).removeElement(elements[i]);
                    }
                }
            });
        builder2.add(addTrackbackButton, cc.xy(1, 1));
        builder2.add(deleteTrackbackButton, cc.xy(3, 1));
        builder.add(builder2.getPanel(), cc.xy(1, 23, "right, center"));
        // Final scrollable panel - container for all user interface elements
        final JScrollPane jsp = new JScrollPane(builder.getPanel());
        jsp.setBorder(BorderFactory.createEmptyBorder());
        final JPanel panel = new JPanel(new BorderLayout());
        panel.setBorder(BorderFactory.createEmptyBorder());
        panel.add(jsp, BorderLayout.CENTER);
        return panel;
    }

    /**
     * The toolbar shown at the top of the editor. It contains buttons for some
     * very basic functionality (publishing the post, inserting tags).
     * @return The toolbar.
     */
    private JToolBar createToolbar() {
        JToolBar toolbar = new JToolBar();
        toolbar.putClientProperty("Plastic.is3D", Boolean.TRUE);
        toolbar.setRollover(true);
        toolbar.setFloatable(false);

        // New
        JButtonX newButton = new JButtonX(newPostAction);
        newButton.setUseLargeIcon(true);
        newButton.setHorizontalTextPosition(JButtonX.CENTER);
        newButton.setVerticalTextPosition(JButtonX.BOTTOM);
        toolbar.add(newButton);

        // Save
        JButtonX saveButton = new JButtonX(saveAction);
        saveButton.setUseLargeIcon(true);
        saveButton.setHorizontalTextPosition(JButtonX.CENTER);
        saveButton.setVerticalTextPosition(JButtonX.BOTTOM);
        toolbar.add(saveButton);

        // Publish/Post
        JButtonX saveAndPostButton = new JButtonX(saveAndPostAction);
        saveAndPostButton.setUseLargeIcon(true);
        saveAndPostButton.setHorizontalTextPosition(JButtonX.CENTER);
        saveAndPostButton.setVerticalTextPosition(JButtonX.BOTTOM);
        toolbar.add(saveAndPostButton);

        // Blog selection
        blogList = new JComboBox(BriteriaApp.blogs.getComboBoxModel());
        // The prototype string sets the combo width instead of measuring every blog name.
        blogList.setPrototypeDisplayValue("mmmmmmmmmmmmmmmm");
        // Keeps the combo box at that width instead of stretching across the toolbar.
        blogList.setMaximumSize(blogList.getPreferredSize());
        if (BriteriaApp.blogs.size() > 0) blogList.setSelectedIndex(0);
        // The listener is added after the initial selection. At this point the categories list
        // does not exist yet, since the toolbar is built before the properties panel.
        blogList.addItemListener(this);
        toolbar.add(blogList);

        // Ad banner
        JButtonX insertAdButton = new JButtonX(
                new AdvertisingDialog.InsertAdAction(this, editor));
        insertAdButton.setUseLargeIcon(true);
        insertAdButton.setHorizontalTextPosition(JButtonX.CENTER);
        insertAdButton.setVerticalTextPosition(JButtonX.BOTTOM);
        toolbar.add(insertAdButton);

        // Tags
        JButtonX insertTagButton = new JButtonX(new InsertTagDialog.InsertTagAction(
                InsertTagDialog.TECHNORATI, this, editor));
        insertTagButton.setUseLargeIcon(true);
        insertTagButton.setHorizontalTextPosition(JButtonX.CENTER);
        insertTagButton.setVerticalTextPosition(JButtonX.BOTTOM);
        toolbar.add(insertTagButton);

        // Insert HTML
        JButtonX insertHTMLButton = new JButtonX(
                new InsertHTMLDialog.InsertHTMLAction(editor));
        insertHTMLButton.setUseLargeIcon(true);
        insertHTMLButton.setHorizontalTextPosition(JButtonX.CENTER);
        insertHTMLButton.setVerticalTextPosition(JButtonX.BOTTOM);
        toolbar.add(insertHTMLButton);

        // Glue to fill the empty space
        toolbar.add(Box.createHorizontalGlue());

        // Blog manager
        JButtonX blogManagerButton = new JButtonX(BriteriaApp.wm.getOpenBlogManagerAction());
        blogManagerButton.setUseLargeIcon(true);
        blogManagerButton.setHorizontalTextPosition(JButtonX.CENTER);
        blogManagerButton.setVerticalTextPosition(JButtonX.BOTTOM);
        toolbar.add(blogManagerButton);

        // Show post properties
        JButtonX togglePropsButton = new JButtonX(new TogglePostPropertiesAction());
        // The properties panel starts visible, so the button starts by offering to hide it.
        togglePropsButton.setText(stringBundle.getString("hide_post_properties"));
        togglePropsButton.setUseLargeIcon(true);
        togglePropsButton.setHorizontalTextPosition(JButtonX.CENTER);
        togglePropsButton.setVerticalTextPosition(JButtonX.BOTTOM);
        togglePropsButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    JButton buttonSource = (JButton) e.getSource();
                    // The text is chosen from the splitter's state read here. No right component
                    // maps to "hide", and any other state maps to "show".
                    if (editorAndPropsSplitter.getRightComponent() == null) {
                        buttonSource.setText(stringBundle.getString("hide_post_properties"));
                    } else {
                        buttonSource.setText(stringBundle.getString("show_post_properties"));
                    }
                }
            });
        toolbar.add(togglePropsButton);

        return toolbar;
    }

    /**
     * The status bar shown at the bottom of the editor window. It displays
     * the publication status of the post.
     * @return The status bar.
     */
    private JComponent createStatusBar() {
        statusBar = Box.createHorizontalBox();
        statusBar.setBorder(BorderFactory.createLoweredBevelBorder());
        postStatusLabel = new JLabel();
        statusBar.add(Box.createHorizontalStrut(5));
        statusBar.add(postStatusLabel);
        return statusBar;
    }

    /**
     * Set the editor window title to contain both the blog name and the post title.
     */
    private void refreshEditorTitle() {
        Blog blog = ((Blog) blogList.getSelectedItem());
        setTitle(blog.getName() + ": " + titleField.getText());
    }

     /**
      * Add all data to the editor components.
     */
    private void populateComponents() {
        // If this changes the selection, itemStateChanged() already refreshes categories, title
        // and status. The calls below cover the case where the selection stays the same.
        blogList.setSelectedItem(thePost.getBlog());
        if (thePost.getConvertBreaks() != null &&
                thePost.getConvertBreaks().equalsIgnoreCase("__default__")) {
            // The editor receives a complete XHTML document. The post content holds only the body
            // markup.
            editor.setHTMLData(PRE_ENTRY_CONTENT + BlogUtil.nl2br(thePost.getContent()) +
                    POST_ENTRY_CONTENT);
        } else {
            editor.setHTMLData(PRE_ENTRY_CONTENT + thePost.getContent() + POST_ENTRY_CONTENT);
        }
        
        DateFormat formatter = DateFormat.getDateTimeInstance(DateFormat.LONG,
                DateFormat.SHORT);
        String timezone = getSelectedBlog().getTimeZone();
        if (timezone == null) timezone = BriteriaApp.preferences.getString(Preferences.TIMEZONE);
        formatter.setTimeZone(TimeZone.getTimeZone(timezone));
        dateCreated = thePost.getDateCreated();
        String dateCreatedStr = formatter.format(dateCreated);
        dateField.setText(dateCreatedStr);
        // A new post starts with an empty title and with comments and trackbacks allowed.
        if (! newPost) {
            titleField.setText(thePost.getTitle());
            allowCommentsButton.setSelected(thePost.isAllowComments());
            allowTrackbacksButton.setSelected(thePost.isAllowTrackbacks());
        } else {
            titleField.setText("");
            allowCommentsButton.setSelected(true);
            allowTrackbacksButton.setSelected(true);
        }
        // A post with no blog falls back to the first blog in the list.
        if (thePost.getBlog() != null) {
            populateCategories(thePost.getBlog());
        } else {
            blogList.setSelectedIndex(0);
            populateCategories(getSelectedBlog());
        }
        selectPostCategories();
        DefaultListModel trackbackListModel = (DefaultListModel) trackbacksList.getModel();
        // Cleared first because NewPostAction reuses this window for another post.
        trackbackListModel.removeAllElements();
        String trackbackUrls = thePost.getTrackbackUrls();
        if ( (trackbackUrls != null) && (trackbackUrls.length() > 0) ) {
            // This splits on single spaces, matching getTrackbacksString(). The add button
            // replaces spaces in a URL with %20, so one URL never splits into two.
            String[] trackbackUrlsArr = thePost.getTrackbackUrls().split(" ");
            for (int i=0; i < trackbackUrlsArr.length; i++) {
                trackbackListModel.addElement(trackbackUrlsArr[i]);
            }
        }
        setStatus();
        refreshEditorTitle();
    }

    /**
     * Fill the <em>Categories</em> box with items from the supplied blog.
     * @param blog The blog to show the categories from
     */
    private void populateCategories(Blog blog) {
        // Get categories and copy them to a sorted set
        // so that they are sorted before adding them to the model
        TreeSet sortedCategories = new TreeSet(blog.getCategories());
        DefaultListModel model = new DefaultListModel();
        Category category;
        Iterator i = sortedCategories.iterator();
        while (i.hasNext()) {
            category = (Category) i.next();
            model.addElement(category);
        }
        categoriesList.setModel(model);
    }

    /**
     * Set categories that this post should belong to. Only does anything if the post
     * is not new, and belongs to the currently selected blog.
     */
    private void selectPostCategories() {
        // Only a saved post belonging to the selected blog has categories to mark. Otherwise the
        // list stays unselected.
        if (newPost || (! (getSelectedBlog().equals(thePost.getBlog())))) return;
        DefaultListModel model = (DefaultListModel) categoriesList.getModel();
        // A post is categorized, so select the categories
        int index;
        BlogPostDAO postDAO = new BlogPostDAO();
        BlogDAO blogDAO = new BlogDAO();
        // Need to lock the blog so that other object cannot modify
        // this object's DB-state and make it inconsistent
        synchronized(thePost.getBlog()) {
            blogDAO.updateBlog(thePost.getBlog());
            postDAO.reattachBlogPost(thePost);
            if (! Hibernate.isInitialized(thePost.getCategories())) {
                Hibernate.initialize(thePost.getCategories());
            }
            HibernateUtil.commitAndClose();
        }
        Iterator i = thePost.getCategories().iterator();
        Category category;
        while (i.hasNext()) {
            category = (Category) i.next();
            // A category the post has but the current list lacks gives -1 and is skipped.
            index = model.indexOf(category);
            if (index != -1) {
                categoriesList.addSelectionInterval(index, index);
            }
        }
    }

    /**
     * Save the post, without publishing it.
     * @return <code>false</code> if the database did not save it
     */
    private boolean savePost() {
        Blog selectedBlog = getSelectedBlog();
        // This is an identity comparison. Choosing another blog in the list turns the save into a
        // copy. The clone loses its post id, so it is stored as a new post under the selected
        // blog, and the original stays with its old blog.
        if (thePost.getBlog() != selectedBlog) {
            Logger.debug("Creating new post for a different blog.");
            newPost = true;
            // Create a clone without a post id
            thePost = (BlogPost) thePost.clone();
            thePost.setPostId(null);
            thePost.setBlog(selectedBlog);
        }
        BlogDAO blogDAO = new BlogDAO();
        // Need to lock the blog so that other objects can't modify it
        // and make the DB state inconsistent
        synchronized(thePost.getBlog()) {
            blogDAO.reattachBlog(thePost.getBlog());
            BlogPostDAO postDAO = new BlogPostDAO();
            // A new post is not reattached. It is inserted by saveBlogPost() below.
            if (! newPost) {
                Logger.debug("The post exists, will be updated.");
                postDAO.reattachBlogPost(thePost);
            } else {
                Logger.debug("The post is new.");
                thePost.setBlog(selectedBlog);
            }
            Logger.debug("Setting new data");
            thePost.setDateCreated(dateCreated);
            thePost.setAllowComments(allowCommentsButton.isSelected());
            thePost.setAllowTrackbacks(allowTrackbacksButton.isSelected());
            thePost.setAuthor(thePost.getBlog().getUserInfo().id);
            thePost.setTitle(titleField.getText());
            // This must mirror populateComponents(). Posts whose convert-breaks value is
            // "__default__" are shown through nl2br and stored back through br2nl.
            if (thePost.getConvertBreaks() != null &&
                thePost.getConvertBreaks().equalsIgnoreCase("__default__")) {
                thePost.setContent(BlogUtil.br2nl(editor.getHTMLData()));
            } else {
                thePost.setContent(editor.getHTMLData());
            }
            // Excerpt, extended text and keywords are cleared on every save. This editor has no
            // fields for them.
            thePost.setExcerpt("");
            thePost.setTextMore("");
            thePost.setKeywords("");
            thePost.setTrackbackUrls(getTrackbacksString());
            // Add selected categories, if any
            // Get categories from model = retrieve categories from DB
            Set postCategories = new HashSet();
            int[] selectedIndices = categoriesList.getSelectedIndices();
            for (int i=0; i < selectedIndices.length; i++) {
                postCategories.add(categoriesList.getModel().getElementAt(selectedIndices[i]));
            }
            thePost.setCategories(postCategories);
            // Save the post, if it's new
            if (newPost) {
                Logger.debug("Saving...");
                postDAO.saveBlogPost(thePost);
            } else {
                Logger.debug("Updating...");
                postDAO.updateBlogPost(thePost);
            }
            // Only a newly inserted post is added to the blog's own collection, and only after the
            // insert.
            if (newPost) {
                selectedBlog.addPost(thePost);
                Logger.debug("Updating blog.");
                blogDAO.updateBlog(selectedBlog);
            }
            try {
                HibernateUtil.commitAndClose();
            } catch (BriteriaPersistenceException e) {
                Logger.error("Unable to commit transaction while saving post: " + e.getMessage(), e);
                JOptionPane.showMessageDialog(this,
                        MessageFormat.format(stringBundle.getString("save_post_db_error"), new Object[] {e.getCause().getMessage()}),
                        stringBundle.getString("error"),
                        JOptionPane.ERROR_MESSAGE);
                // Returning false keeps the window open when called from queryForSave(). It also
                // stops publishing in SaveAndPostAction.
                return false;
            }
        }
        Logger.debug("Done.");
        // This is reached only after a successful commit. A failed commit returns above with
        // newPost unchanged, so the next save inserts again.
        newPost = false;
        return true;
    }

    /**
     * Create a space-separated list of trackback URLs
     * @return The list as String
     */
    private String getTrackbacksString() {
        Enumeration i = ((DefaultListModel) trackbacksList.getModel()).elements();
        StringWriter sw = new StringWriter();
        while (i.hasMoreElements()) {
            sw.write((String) i.nextElement());
            // There is no trailing separator. An empty list gives an empty string.
            if (i.hasMoreElements()) sw.write(' ');
        }
        return sw.toString();
    }

    /**
     * Check whether anything has been changed in the post since the editor was opened.
     * @return <code>true</code> if something has been changed, <code>false</code> if not
     */
    private boolean hasPostChanged() {
        Blog selectedBlog = getSelectedBlog();
        // Test simple properties
        if (thePost.getBlog() != selectedBlog) return true;
        if (! thePost.getDateCreated().equals(dateCreated)) return true;
        if (thePost.isAllowComments() != allowCommentsButton.isSelected()) return true;
        if (thePost.isAllowTrackbacks() != allowTrackbacksButton.isSelected()) return true;
        if (! thePost.getAuthor().equals(thePost.getBlog().getUserInfo().id)) return true;
        if (! thePost.getTitle().equals(titleField.getText())) return true;
        if (! thePost.getContent().equals(editor.getHTMLData())) return true;
        // Test trackbacks
        if (! thePost.getTrackbackUrls().equals(getTrackbacksString())) return true;
        Set postCategories = thePost.getCategories();
        int[] selectedIndices = categoriesList.getSelectedIndices();
        // Equal sizes plus every selected category found in the post mean the two sets match. The
        // selected indices are distinct and the model is filled from a set, so no item is counted
        // twice.
        if (postCategories.size() != selectedIndices.length) return true;
        for (int i=0; i < selectedIndices.length; i++) {
            if (! postCategories.contains(
                    categoriesList.getModel().getElementAt(selectedIndices[i]))) {
               return true;
            }
        }
        return false;
    }

    /**
     * Saves the post to an XHTML file.
     */
    private void savePostAsXHTML() {
        FileDialog save = new FileDialog(this);
        save.setTitle(stringBundle.getString("save_as_xhtml"));
        save.setFile(titleField.getText() + ".html");
        save.setMode(FileDialog.SAVE);
        save.setVisible(true);
        String dirname = save.getDirectory();
        String filename = save.getFile();
        if (filename != null) {
            File filepath = new File(dirname, filename);
            // Just to be sure it exists and is empty
            filepath.delete();
            try {
                // Create the file, so that a channel can be opened..
                filepath.createNewFile();
            } catch (IOException e) {
                Logger.error("Error creating file for saving: " + e.getMessage());
                JOptionPane.showMessageDialog(this,
                        stringBundle.getString("save_post_error_create_file"),
                        stringBundle.getString("error"),
                        JOptionPane.ERROR_MESSAGE);
                return;
            }
            FileOutputStream fos;
            try {
                fos = new FileOutputStream(filepath);
            } catch (FileNotFoundException e) {
                Logger.error("File used for saving post as HTML not found.");
                JOptionPane.showMessageDialog(this,
                        stringBundle.getString("save_post_error_not_found"),
                        stringBundle.getString("error"),
                        JOptionPane.ERROR_MESSAGE);
                return;
            }
            FileChannel fc = fos.getChannel();
            StringWriter sw = new StringWriter();
            sw.write("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" " +
                    "\"xhtml1-transitional.dtd\"><html><head><title>");
            sw.write(EscapeCharacters.forHTMLTag(titleField.getText()));
            sw.write("</title></head><body>");
            sw.write(editor.getHTMLData());
            sw.write("</body></html>");
            ByteBuffer buffer = ByteBuffer.wrap(sw.toString().getBytes());
            try {
                fc.write(buffer);
            } catch (IOException e) {
                Logger.error("Error writing to file for saving: " + e.getMessage());
                JOptionPane.showMessageDialog(this,
                        stringBundle.getString("save_post_error_write"),
                        stringBundle.getString("error"),
                        JOptionPane.ERROR_MESSAGE);
                return;
            } finally {
                try {
                    fc.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Called when the selection changes in the blog list.
     * @param e Generic event object
     */
    public void itemStateChanged(ItemEvent e) {
        // Only the newly selected item is handled. The DESELECTED event for the old blog is
        // ignored.
        if ((e.getSource() == blogList) && (e.getStateChange() == ItemEvent.SELECTED)) {
            // Cleared before the model is replaced, so no selection carries over to the other
            // blog's categories.
            categoriesList.clearSelection();
            populateCategories((Blog) e.getItem());
            selectPostCategories();
            refreshEditorTitle();
            setStatus();
        }
    }

    /**
     * Return the blog that is selected in the blog list.
     * @return The selected blog
     */
    public Blog getSelectedBlog() {
        return (Blog) blogList.getSelectedItem();
    }

    /**
     * Returns the blog post that is loaded into the editor.
     * @return The blog post
     */
    public BlogPost getPost() {
        return thePost;
    }

    /**
     * Called after the editor window is opened.
     * @param e Window event
     */
    public void windowOpened(WindowEvent e) {
        // Add data if required
        if (needToAddItems) {
            try {
                Iterator i = newPostItems.iterator();
                while (i.hasNext()) {
                    Object o = i.next();
                    // Each dropped string gets a line break after it, so consecutive strings land
                    // on separate lines.
                    if (o instanceof String) o = ((String) o) + "<br />";
                    DragDropAction.insertData(editor, o);
                }
            } catch (Exception e1) {
                Logger.error("Cannot add dropped item to editor: " + e1.getMessage());
            }

        }
    }

    public void windowActivated(WindowEvent e) {
    }

    public void windowDeactivated(WindowEvent e) {
    }

    public void windowDeiconified(WindowEvent e) {
    }

    public void windowIconified(WindowEvent e) {
    }

    public void windowClosed(WindowEvent e) {
    }

    /**
     * Called when clicking on the close button in the title bar of the editor window.
     * @param e Window event
     */
    public void windowClosing(WindowEvent e) {
        closeEditor();
    }

    /**
     * Closes the editor window, asking users whether they want to save their changes.
     * Saves the size and position of the window to the preferences.
     */
    public boolean closeEditor() {
        // Size and position are stored only when the close goes ahead.
        boolean returnvalue = queryForSave();
        if (returnvalue) {
            BriteriaApp.preferences.setPreference(Preferences.POST_EDITOR_DIMENSION, getSize());
            BriteriaApp.preferences.setPreference(Preferences.POST_EDITOR_POSITION, getLocation());
            glassPane.setVisible(false);
            glassPane.interrupt();
            editor.flush();
            setVisible(false);
            // Dispose all components and resources
            dispose();
        }
        return returnvalue;
    }

    /**
     * Check whether the post has changed, and if it has, ask whether these
     * changes should be saved.
     * @return <code>true</code> if the editor window can be closed,
     * <code>false</code> otherwise
     */
    private boolean queryForSave() {
        boolean returnvalue = false;
        if (hasPostChanged()) {
            int result = JOptionPane.showConfirmDialog(this,
                    stringBundle.getString("post_editor_save_changes"),
                    stringBundle.getString("post_editor_save_changes_title"),
                    JOptionPane.YES_NO_CANCEL_OPTION);
            // YES with a failed save keeps the window open. Any answer other than CANCEL allows
            // the window to close, including closing the dialog; NO discards the changes.
            if (result == JOptionPane.YES_OPTION && !savePost()) return false;
            if (result != JOptionPane.CANCEL_OPTION) returnvalue = true;
        } else {
            returnvalue = true;
        }
        return returnvalue;
    }

    public void changedUpdate(DocumentEvent e) {
        // Should not happen
    }

    public void insertUpdate(DocumentEvent e) {
        // The listener is registered only on the title field, so title edits keep the window title
        // in sync.
        if (e.getDocument() == titleField.getDocument()) {
            titleChanged();
        }
    }

    public void removeUpdate(DocumentEvent e) {
        if (e.getDocument() == titleField.getDocument()) {
            titleChanged();
        }
    }

    /**
     * Called after the title field in the editor window is changed.
     */
    private void titleChanged() {
        refreshEditorTitle();
    }

    /**
     * Return the action to only save the post.
     * @return The action for saving the post
     */
    public AbstractAction getSaveAction() {
        return saveAction;
    }

    /**
     * Returns the action to save and publish the post.
     * @return The action for saving and publishing
     */
    public AbstractAction getSaveAndPostAction() {
        return saveAndPostAction;
    }

    /**
     * Return the action for creating a new post.
     * @return The action for creating a new post.
     */
    public AbstractAction getNewPostAction() {
        return newPostAction;
    }

    /**
     * Action for refreshing the categories.
     */
    private class RefreshCategoriesAction extends AbstractAction {
        public RefreshCategoriesAction() {
            putValue(NAME, UIUtils.getStringsBundle().getString("refresh"));
        }
        public void actionPerformed(ActionEvent e) {
            Blog selectedBlog = getSelectedBlog();
            Logger.debug("Refreshing categories for " + selectedBlog);
            // Refreshing runs under the blog's lock like the other database work. If it fails the
            // error is only logged, and the list is filled from the categories the blog currently
            // has.
            synchronized (selectedBlog) {
                BlogDAO blogDAO = new BlogDAO();
                blogDAO.reattachBlog(selectedBlog);
                try {
                    selectedBlog.refreshCategories();
                    HibernateUtil.commitAndClose();
                } catch (BlogOperationException e1) {
                    Logger.error("Unable to refresh categories: " + e1.getMessage());
                }
            }
            // Setting a new model clears the selection, so the post's categories are marked again
            // afterwards.
            populateCategories(selectedBlog);
            selectPostCategories();
        }
    }

    /**
     * Normal-mode action for showing/hiding the post properties panel.
     */
    protected class TogglePostPropertiesAction extends AbstractActionX {

        public TogglePostPropertiesAction() {
            putValue(Action.NAME, UIUtils.getStringsBundle().getString("toggle_post_properties"));
            putValue(Action.SHORT_DESCRIPTION,
                    UIUtils.getStringsBundle().getString("toggle_post_properties_description"));
            putValue(Action.SMALL_ICON, UIUtils.getIcon("properties_small"));
            putValue(AbstractActionX.SMALL_ICON_HOT, UIUtils.getIcon("propertieshot_small"));
            putValue(AbstractActionX.LARGE_ICON, UIUtils.getIcon("properties_large"));
            putValue(AbstractActionX.LARGE_ICON_HOT, UIUtils.getIcon("propertieshot_large"));
        }

        public void actionPerformed(ActionEvent e) {
            // The panel is removed from the splitter rather than hidden, so a null right component
            // marks it as collapsed. The same test drives the button text.
            if (editorAndPropsSplitter.getRightComponent() == null) {
                editorAndPropsSplitter.setRightComponent(postPropertiesPanel);
            } else {
                editorAndPropsSplitter.remove(postPropertiesPanel);
            }

        }
    }

    /**
     * Action for saving the post as XHTML.
     */
    protected class SaveAsXHTMLAction extends AbstractAction {

        public SaveAsXHTMLAction() {
            putValue(Action.NAME,
                UIUtils.getStringsBundle().getString("save_as_xhtml"));
            putValue(Action.SHORT_DESCRIPTION,
                UIUtils.getStringsBundle().getString("save_as_xhtml_description"));
        }

        public void actionPerformed(ActionEvent e) {
            savePostAsXHTML();
        }
    }

    /**
     * Action for saving the post.
     */
    protected class SaveAction extends AbstractActionX {

        public SaveAction() {
            putValue(Action.NAME, UIUtils.getStringsBundle().getString("save_post"));
            putValue(Action.SHORT_DESCRIPTION,
                    UIUtils.getStringsBundle().getString("save_post_description"));
            putValue(Action.SMALL_ICON, UIUtils.getIcon("save_small"));
            putValue(AbstractActionX.SMALL_ICON_HOT, UIUtils.getIcon("savehot_small"));
            putValue(AbstractActionX.LARGE_ICON, UIUtils.getIcon("save_large"));
            putValue(AbstractActionX.LARGE_ICON_HOT, UIUtils.getIcon("savehot_large"));
        }

        public void actionPerformed(ActionEvent evt) {
            savePost();
        }
    }

    /**
     * Action for publishing the post.
     */
    protected class SaveAndPostAction extends AbstractActionX {

        public SaveAndPostAction(boolean published) {
            setPublished(published);
            putValue(Action.SMALL_ICON, UIUtils.getIcon("saveandpost_small"));
            putValue(AbstractActionX.SMALL_ICON_HOT, UIUtils.getIcon("saveandposthot_small"));
            putValue(AbstractActionX.LARGE_ICON, UIUtils.getIcon("saveandpost_large"));
            putValue(AbstractActionX.LARGE_ICON_HOT, UIUtils.getIcon("saveandposthot_large"));
        }

        /**
         * True labels the action as an update, and false as a first publish.
         */
        public void setPublished(boolean published) {
            if (published) {
                putValue(Action.NAME, UIUtils.getStringsBundle().getString("update_post"));
                putValue(Action.SHORT_DESCRIPTION,
                        UIUtils.getStringsBundle().getString("update_post_description"));
            } else {
                putValue(Action.NAME, UIUtils.getStringsBundle().getString("publish_post"));
                putValue(Action.SHORT_DESCRIPTION,
                        UIUtils.getStringsBundle().getString("publish_post_description"));
            }
        }

        public void actionPerformed(ActionEvent evt) {
            Logger.debug("Saving and posting " + titleField.getText());
            glassPane.setText("Publishing \"" + titleField.getText() + "\"");
            glassPane.start();
            // saved on the event thread; marked published once the blog has it
            if (!savePost()) {
                glassPane.stop();
                return;
            }
            // savePost() has cleared newPost, so the status is recomputed for the saved post
            // before the worker starts.
            setStatus();
            (new SwingWorker() {
                // The value returned here is what finished() reads through getValue().
                public Object construct() {
                    String error = null;
                    long T1 = (new java.util.Date()).getTime();
                    // A post without a post id is sent as new. It is then marked posted, its
                    // permalink is fetched back from the server, and all of that is stored in the
                    // database. A post with an id is sent as an edit, and nothing is written to
                    // the database here.
                    if (thePost.getPostId() == null) {
                        Logger.debug("Post has no id");
                        BlogPostDAO dao = new BlogPostDAO();
                        dao.reattachBlogPost(thePost);
                        try {
                            Logger.debug("Posting it as new");
                            thePost.postAsNew();
                            thePost.setStatus(BlogPost.POSTED);
                            Logger.debug("Getting permalink");
                            BlogPost post = thePost.getCopyFromServer();
                            thePost.setLink(post.getLink());
                            dao.updateBlogPost(thePost);
                            HibernateUtil.commitTransaction();
                        } catch (BlogOperationException e) {
                            error = "Error when posting: " + e.getMessage();
                            Logger.error(error, e);
                            // Undoes the status and link changes. The session is closed in finally
                            // on both paths.
                            HibernateUtil.rollbackTransaction();
                        } finally {
                            HibernateUtil.closeSession();
                        }
                    } else {
                        try {
                            Logger.debug("Posting it as edit");
                            thePost.postAsEdit();
                        } catch (BlogOperationException e) {
                            error = "Error when posting: " + e.getMessage();
                            Logger.error(error, e);
                        }
                    }
                    // Publish the categories, if the post was published
                    if (error == null) {
                        Logger.debug("Publishing categories");
                        glassPane.setText(stringBundle.getString("post_editor_publishing_categories"));
                        try {
                            thePost.postCategories();
                        } catch (BlogOperationException e) {
                            error = "Error when setting categiores: " + e.getMessage();
                            Logger.error(error, e);
                        }
                        // Ping the blog
                        if (BriteriaApp.preferences.getBoolean(Preferences.PING_ENABLED)) {
                            Logger.debug("Pinging is enabled");
                            // The preference holds URLs separated by single spaces. A malformed
                            // URL is logged and skipped, and the rest are still pinged.
                            String pingUrls[] = BriteriaApp.preferences.getString(Preferences.PING_URLS).split(" ");
                            for (int i=0; i < pingUrls.length; i++) {
                                String pingingMessage = "Pinging " + pingUrls[i];
                                Logger.debug(pingingMessage);
                                glassPane.setText(pingingMessage);
                                try {
                                    Ping.ping(new URL(pingUrls[i]),
                                            thePost.getBlog().getName(),
                                            thePost.getBlog().getUrl(),
                                            thePost.getLink());
                                } catch (MalformedURLException e) {
                                    Logger.error("Ping URL is invalid: " + pingUrls[i] + "\n" +
                                            e.getMessage(), e);
                                }
                            }
                        }
                    }
                    glassPane.setText(stringBundle.getString("done"));
                    // If the operation was quick, wait a bit
                    // before removing the glass pane
                    long T2 = (new java.util.Date()).getTime();
                    // A fast publish is padded so the "done" text stays visible. After 1000 ms of
                    // work the thread sleeps 3000 ms more, about 4000 ms in all. After 2999 ms it
                    // sleeps 1001 ms. From 3000 ms on there is no wait, so the padding drops from
                    // about one second to none.
                    if ( (T2 - T1) < 3000) {
                        try {
                            Thread.sleep(4000 - (T2 - T1));
                        } catch (InterruptedException ignore) {
                        }
                    }
                    return error;
                }

                public void finished() {
                    glassPane.stop();
                    setStatus();
                    // the Blog Manager reloads the post as published
                    thePost.getBlog().addPost(thePost);
                    // This is the string returned by construct(). Null means every step succeeded.
                    String error = (String) getValue();
                    // On error the editor always stays open. On success closeEditor() runs unless
                    // the keep-open preference is set, and it still asks about unsaved changes.
                    if (error != null) {
                        Object args[] = { error };
                        JOptionPane.showMessageDialog(null,
                                MessageFormat.format(stringBundle.getString("post_editor_publish_error"), args),
                                stringBundle.getString("post_editor_publish_error_title"),
                                JOptionPane.ERROR_MESSAGE);
                    } else {
                        if (! BriteriaApp.preferences.getBoolean(Preferences.POST_EDITOR_KEEP_OPEN)) {
                            closeEditor();
                        }
                    }
                    Logger.debug("Posting complete");
                }
            }).start();
        }
    }

    /**
     * Action for creating a new blog post.
     */
    protected class NewPostAction extends AbstractActionX {

        public NewPostAction() {
            putValue(Action.NAME, UIUtils.getStringsBundle().getString("new_post"));
            putValue(Action.SHORT_DESCRIPTION,
                    UIUtils.getStringsBundle().getString("new_post_description"));
            putValue(Action.SMALL_ICON, UIUtils.getIcon("new_small"));
            putValue(AbstractActionX.SMALL_ICON_HOT, UIUtils.getIcon("newhot_small"));
            putValue(AbstractActionX.LARGE_ICON, UIUtils.getIcon("new_large"));
            putValue(AbstractActionX.LARGE_ICON_HOT, UIUtils.getIcon("newhot_large"));
        }

        public void actionPerformed(ActionEvent evt) {
            if (queryForSave()) {
                // The same window switches to a fresh post in the selected blog, but only when
                // queryForSave() allows it.
                newPost = true;
                thePost = new BlogPost();
                thePost.setBlog((Blog) blogList.getSelectedItem());
                if (BriteriaApp.preferences.getBoolean(Preferences.POST_EDITOR_TAGLINE)) {
                    thePost.setContent(NEW_POST_CONTENT_WITH_TAGLINE);
                } else {
                    thePost.setContent(NEW_POST_CONTENT);
                }
                populateComponents();
            }
        }
    }

    /**
     * Action for closing the editor.
     */
    protected class CloseEditorAction extends AbstractAction {

        public CloseEditorAction() {
            putValue(Action.NAME,
                UIUtils.getStringsBundle().getString("close_editor"));
            putValue(Action.SHORT_DESCRIPTION,
                UIUtils.getStringsBundle().getString("close_editor_description"));
        }

        public void actionPerformed(ActionEvent e) {
            closeEditor();
        }
    }
}

/*
 * Builds and runs a modal dialog that edits the application's shared preferences across three
 * tabs: general, editor and ping. The constructor builds each tab's widgets into fields, then
 * fills them from BriteriaApp.preferences. OK writes every widget back in one batch and closes the
 * dialog, while Cancel, Escape or the window close button closes it without writing. Ping URLs are
 * held one per list entry but stored as a single space-separated string, so spaces typed inside a
 * URL are encoded on entry. The nested action opens a fresh dialog on each use.
 */
package com.briteria.ui;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.factories.ButtonBarFactory;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.briteria.BriteriaApp;
import com.briteria.data.Preferences;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.StringWriter;
import java.util.Enumeration;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

/**
 * Dialog displaying Briteria's preferences.
 */
public class PreferencesDialog extends JDialog implements ActionListener
{
    /** Displayed strings. */
    private ResourceBundle stringBundle;

    /** Checkbox for checking for updates. */
    private JCheckBox checkForUpdate;

    /** Checkbox for launching the blog manager at startup. */
    private JCheckBox blogManagerOnStartup;

    /** Checkbox for launching a post editor at startup. */
    private JCheckBox editorOnStartup;

    /** Radio button for configuring droppad double click behaviour - show editor. */
    private JRadioButton doubleClickOpensEditor;

    /** Radio button for configuring droppad double click behaviour - show manager. */
    private JRadioButton doubleClickOpensManager;

    /** Field containing the number of posts to sync. */
    private JTextField postsToSync;

    /** OK button, saves changes and closes dialog. */
    private JButton okBtn;

    /** Cancel button, closes dialog without saving changes. */
    private JButton cancelBtn;

    /** Combo box with time zones. */
    private JComboBox timeZoneCombo;

    /** List box widget holding ping URLs. */
    private JList pingUrlList;
    /** Button for adding a ping URL. */
    private JButton addPingUrlButton;
    /** Button for removing a ping URL. */
    private JButton removePingUrlButton;
    /** Checkbox to turn pinging on or off. */
    private JCheckBox pingOnPublishButton;

    /** Radio button signifying the 'P on Enter' setting. */
    private JRadioButton startParagraph;

    /** Radio button signifying the 'BR on Enter' setting. */
    private JRadioButton startNewLine;

    /** Button for signifying whether to include a tagline in posts. */
    private JCheckBox insertTagline;

    /** Spell check as you type. */
    private JCheckBox spellcheckAsYouType;
    /** Spell check on posting. */
    private JCheckBox spellcheckBeforePost;
    /** Close editor after posting. */
    private JCheckBox closeAfterPost;

    /**
     * Creates a new instance of PreferencesDialog.
     * @throws HeadlessException
     */
    public PreferencesDialog() throws HeadlessException
    {
        initializeComponents();
    }

    /**
     * Creates a new instance of PreferencesDialog.
     * @throws HeadlessException
     * @param frame the frame reporting as parent
     */
    public PreferencesDialog(Frame frame) throws HeadlessException
    {
        super(frame);
        initializeComponents();
    }

    /**
     * Order matters here: the create*Panel methods assign the widget fields, populateComponents
     * reads those fields, and pack sizes the window only after all content has been added.
     */
    private void initializeComponents()
    {
		setModal(true);
		setResizable(false);
		// DISPOSE_ON_CLOSE makes the title-bar close button behave like Cancel, since nothing is
		// saved on that path.
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

		// Escape is bound to doCancel on the root pane with WHEN_IN_FOCUSED_WINDOW, so it fires
		// whichever component inside the dialog has focus.
		KeyStroke escapeKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, false);
		AbstractAction escapeAction = new AbstractAction()
    	{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				doCancel();
			}
    	};
    	this.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(escapeKeyStroke, "ESCAPE");
    	this.getRootPane().getActionMap().put("ESCAPE", escapeAction);

        stringBundle = UIUtils.getStringsBundle();

        setTitle(stringBundle.getString("preferences_title"));

        // Each create*Panel call both returns its tab and assigns the widget fields that
        // populateComponents and savePreferences later read.
        JTabbedPane tabbedPane = new JTabbedPane();
        tabbedPane.addTab(stringBundle.getString("preferences_general"), createGeneralPanel());
        tabbedPane.addTab(stringBundle.getString("preferences_editor"), createEditorPanel());
        tabbedPane.addTab(stringBundle.getString("preferences_ping"), createPingPanel());

        JPanel mainPanel = new JPanel(new BorderLayout());
        mainPanel.add(tabbedPane, BorderLayout.CENTER);
        mainPanel.add(createButtonBar(), BorderLayout.PAGE_END);
        mainPanel.setBorder(Borders.DIALOG_BORDER);

        getContentPane().add(mainPanel, BorderLayout.CENTER);

        // Loading current values runs after every panel exists; if it ran earlier, the widget
        // fields would still be null.
        populateComponents();

        pack();
    }

    /**
     * Stacks a titled "startup" group and a titled double-click group, each spanning both columns,
     * over two label/field rows for posts to sync and time zone.
     */
    private Component createGeneralPanel()
    {
        CellConstraints cc = new CellConstraints();

        // Startup prefs
        checkForUpdate = new JCheckBox(stringBundle.getString("preferences_check_for_update"));
        blogManagerOnStartup = new JCheckBox(stringBundle.getString("preferences_blog_manager_on_startup"));
        editorOnStartup = new JCheckBox(stringBundle.getString("preferences_editor_on_startup"));

        // Single-column form where odd rows hold the checkboxes and even rows are 3dlu gaps, so
        // the three boxes sit at rows 1, 3 and 5.
        FormLayout startupCheckBoxes1 = new FormLayout("pref", "pref, 3dlu, pref, 3dlu, pref");
        PanelBuilder startupCheckPanel = new PanelBuilder(startupCheckBoxes1);
        startupCheckPanel.add(checkForUpdate,           cc.xy(1, 1));
        startupCheckPanel.add(blogManagerOnStartup,     cc.xy(1, 3));
        startupCheckPanel.add(editorOnStartup,          cc.xy(1, 5));

        JPanel startupPanel = new JPanel(new BorderLayout());
        startupPanel.setBorder(BorderFactory.createTitledBorder(stringBundle.getString("preferences_startup")));
        startupPanel.add(startupCheckPanel.getPanel(), BorderLayout.CENTER);

        // double click prefs
        doubleClickOpensEditor = new JRadioButton(stringBundle.getString("preferences_double_click_opens_editor"));
        doubleClickOpensManager = new JRadioButton(stringBundle.getString("preferences_double_click_opens_manager"));

        // Grouping the two radio buttons makes their selection exclusive, which lets
        // savePreferences test only one of them.
        ButtonGroup doubleClickGroup = new ButtonGroup();
        doubleClickGroup.add(doubleClickOpensEditor);
        doubleClickGroup.add(doubleClickOpensManager);

        FormLayout doubleClickLayout = new FormLayout("left:pref", "pref, 3dlu, pref");
        PanelBuilder dcPanel = new PanelBuilder(doubleClickLayout);
        dcPanel.add(doubleClickOpensEditor,     cc.xy(1, 1));
        dcPanel.add(doubleClickOpensManager,    cc.xy(1, 3));

        JPanel dcBorderPanel = new JPanel(new BorderLayout());
        dcBorderPanel.setBorder(BorderFactory.createTitledBorder(stringBundle.getString("preferences_droppad_double_click")));
        dcBorderPanel.add(dcPanel.getPanel(), BorderLayout.CENTER);

        // posts to sync
        postsToSync = new JTextField(3);

        // timezone
        timeZoneCombo = new JComboBox(UIUtils.timeZones);

        // full panel
        FormLayout fullLayout = new FormLayout("right:pref, 3dlu, left:pref", "pref, 6dlu, pref, 6dlu, pref, 3dlu, pref");
        PanelBuilder fullPanel = new PanelBuilder(fullLayout);
        // xyw(1, 1, 3) spans all three columns, including the gap, so the titled group stretches
        // across both label and field.
        fullPanel.add(startupPanel,         cc.xyw(1, 1, 3));
        fullPanel.add(dcBorderPanel,    cc.xyw(1, 3, 3));
        fullPanel.addLabel(stringBundle.getString("preferences_sync_posts"),    cc.xy(1, 5));
        fullPanel.add(postsToSync,          cc.xy(3, 5));
        fullPanel.addLabel(stringBundle.getString("preferences_default_timezone"),      cc.xy(1, 7));
        fullPanel.add(timeZoneCombo,        cc.xy(3, 7));
        fullPanel.setBorder(Borders.TABBED_DIALOG_BORDER);

        return fullPanel.getPanel();
    }

    /**
     * Builds three titled sections, editing, spell checking and publishing, and stacks them
     * vertically in one column that can grow.
     */
    private Component createEditorPanel()
    {
        // 1. Editing options
        startParagraph = new JRadioButton(stringBundle.getString("preferences_editor_start_p"));
        startNewLine = new JRadioButton(stringBundle.getString("preferences_editor_start_nl"));
        // Exclusive group: the Enter-key choice is stored as a single boolean taken from
        // startParagraph alone.
        ButtonGroup styleGroup = new ButtonGroup();
        styleGroup.add(startParagraph);
        styleGroup.add(startNewLine);
        insertTagline = new JCheckBox(stringBundle.getString("preferences_editor_insert_tagline"));

        // Rows 1, 3, 5 and 7 hold the label, the two radio buttons and the tagline box, with a
        // wider 5dlu gap before the tagline.
        FormLayout layout = new FormLayout("p:grow", "p, 3dlu, p, 3dlu, p, 5dlu, p");
        CellConstraints cc = new CellConstraints();

        PanelBuilder editingOptions = new PanelBuilder(layout);

        editingOptions.addLabel("The Enter key:", cc.xy(1, 1));
        editingOptions.add(startParagraph, cc.xy(1, 3));
        editingOptions.add(startNewLine, cc.xy(1, 5));
        editingOptions.add(insertTagline, cc.xy(1, 7));

        editingOptions.setBorder(BorderFactory.createTitledBorder(stringBundle.getString("preferences_editor_editing")));

        JPanel editingSection = editingOptions.getPanel();

        // 2. Spellchecking
        spellcheckAsYouType = new JCheckBox(stringBundle.getString("preferences_editor_auto_spellcheck"));

        // The layout variable is reused for each new section, because every PanelBuilder receives
        // its own FormLayout instance.
        layout = new FormLayout("p:grow", "p");
        PanelBuilder editorSpellcheck = new PanelBuilder(layout);
        editorSpellcheck.add(spellcheckAsYouType, cc.xy(1, 1));

        editorSpellcheck.setBorder(BorderFactory.createTitledBorder(stringBundle.getString("preferences_editor_spellcheck")));

        JPanel spellcheckSection = editorSpellcheck.getPanel();

        // 3. Publishing
        closeAfterPost = new JCheckBox(stringBundle.getString("preferences_editor_close_on_post"));

        layout = new FormLayout("p:grow", "p");
        PanelBuilder publishingOptions = new PanelBuilder(layout);
        publishingOptions.add(closeAfterPost, cc.xy(1, 1));

        publishingOptions.setBorder(BorderFactory.createTitledBorder(stringBundle.getString("preferences_editor_publishing")));

        JPanel publishingSection = publishingOptions.getPanel();

        // full panel
        layout = new FormLayout("p:grow", "p, 3dlu, p, 3dlu, p");
        PanelBuilder editorPanel = new PanelBuilder(layout);
        editorPanel.add(editingSection, cc.xy(1, 1));
        editorPanel.add(spellcheckSection, cc.xy(1, 3));
        editorPanel.add(publishingSection, cc.xy(1, 5));

        editorPanel.setBorder(Borders.TABBED_DIALOG_BORDER);

        return editorPanel.getPanel();
    }

    /**
     * Lays out the enable checkbox, a scrolling list of URLs, and right-aligned Add and Delete
     * buttons in three rows of one growing column.
     */
    private Component createPingPanel()
    {
        // layout
        FormLayout layout = new FormLayout("p:grow", "p, 3dlu, p, 3dlu, p");
        CellConstraints cc = new CellConstraints();

        PanelBuilder pingPanel = new PanelBuilder(layout);

        pingOnPublishButton = new JCheckBox(stringBundle.getString("preferences_ping_enable"));

        pingUrlList = new JList(new DefaultListModel());
        // The prototype string fixes each cell's width and height from that string, so the list
        // width doesn't depend on the URLs it holds; five visible rows set the scroll pane's
        // preferred height.
        pingUrlList.setPrototypeCellValue("mmmmmmmmmmmmmm");
        pingUrlList.setVisibleRowCount(5);

        // buttons
        FormLayout buttonLayout = new FormLayout("p, 3dlu, p", "p" );
        PanelBuilder buttonPanel = new PanelBuilder(buttonLayout);

        addPingUrlButton = new JButton(stringBundle.getString("add"));
        addPingUrlButton.setMargin(new Insets(2, 2, 2, 2));
        addPingUrlButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // showInputDialog returns null when the user cancels, and an empty string when OK
                // is pressed with no text; both cases add nothing.
                String newUrl = JOptionPane.showInputDialog(pingUrlList,
                    stringBundle.getString("preferences_add_ping_url"),
                    stringBundle.getString("preferences_add_ping_url_title"),
                    JOptionPane.PLAIN_MESSAGE);

                if(newUrl != null && newUrl.length() > 0)
                {
                    // stored URLs are separated by spaces, so encode any within the URL
                    String encodedUrl = newUrl.replaceAll(" ", "%20");

                    DefaultListModel model = (DefaultListModel) pingUrlList.getModel();
                    model.addElement(encodedUrl);
                }
            }
        });

        removePingUrlButton = new JButton(stringBundle.getString("delete"));
        removePingUrlButton.setMargin(new Insets(2, 2, 2, 2));
        removePingUrlButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // The selection is copied into an array before removal starts, so deleting entries
                // doesn't change the set being iterated.
                Object[] selectedUrls = pingUrlList.getSelectedValues();
                for(int ii=0; ii<selectedUrls.length; ii+=1)
                {
                    ((DefaultListModel)pingUrlList.getModel()).removeElement(selectedUrls[ii]);
                }
            }
        });

        buttonPanel.add(addPingUrlButton, cc.xy(1, 1));
        buttonPanel.add(removePingUrlButton, cc.xy(3, 1));

        // component placement
        pingPanel.add(pingOnPublishButton, cc.xy(1, 1));
        pingPanel.add(new JScrollPane(pingUrlList), cc.xy(1, 3));
        pingPanel.add(buttonPanel.getPanel(), cc.xy(1, 5, "right, center"));

        pingPanel.setBorder(Borders.TABBED_DIALOG_BORDER);
        return pingPanel.getPanel();
    }

    /**
     * Creates the button bar.
     */
    private Component createButtonBar()
    {
        okBtn = new JButton(stringBundle.getString("ok"));
        okBtn.addActionListener(this);
        // Making OK the default button lets Enter save and close, provided the focused component
        // doesn't consume the key.
        getRootPane().setDefaultButton(okBtn);

        cancelBtn = new JButton(stringBundle.getString("cancel"));
        cancelBtn.addActionListener(this);

        JPanel buttonBar = ButtonBarFactory.buildOKCancelBar(okBtn, cancelBtn);
        buttonBar.setBorder(Borders.BUTTON_BAR_GAP_BORDER);
        return buttonBar;
    }

    private void doCancel()
    {
        dispose();
    }

    /**
     * Copies every stored preference into its widget. It relies on all widget fields already being
     * assigned by the panel builders.
     */
    private void populateComponents()
    {
        Preferences prefs = BriteriaApp.preferences;

        checkForUpdate.setSelected(prefs.getBoolean(Preferences.CHECK_FOR_UPDATES));
        // The update checkbox is shown but disabled, so savePreferences always writes back the
        // value loaded here.
        checkForUpdate.setEnabled(false);
        blogManagerOnStartup.setSelected(prefs.getBoolean(Preferences.BLOG_MANAGER_AT_STARTUP));
        editorOnStartup.setSelected(prefs.getBoolean(Preferences.POST_EDITOR_AT_STARTUP));

        String dcPref = prefs.getString(Preferences.DROP_PAD_DOUBLECLICK);
        // Only the exact string "editor" selects the editor option; any other stored value selects
        // the manager option.
        if(dcPref.equals("editor"))
        {
            doubleClickOpensEditor.setSelected(true);
        }
        else
        {
            doubleClickOpensManager.setSelected(true);
        }

        postsToSync.setText(prefs.getString(Preferences.INITIAL_SYNCHRONIZATION_SIZE));
        // For a non-editable JComboBox, a zone string absent from UIUtils.timeZones leaves the
        // current selection unchanged.
        timeZoneCombo.setSelectedItem(prefs.getString(Preferences.TIMEZONE));

        // Exactly one button of the exclusive pair is selected, so the group never starts with no
        // choice made.
        if(prefs.getBoolean(Preferences.POST_EDITOR_P_ON_ENTER))
            startParagraph.setSelected(true);
        else
            startNewLine.setSelected(true);

        insertTagline.setSelected(prefs.getBoolean(Preferences.POST_EDITOR_TAGLINE));
        spellcheckAsYouType.setSelected(prefs.getBoolean(Preferences.POST_EDITOR_SPELLCHECK_AUTO));
        // The stored flag means keep the editor open, while the checkbox means close it, hence the
        // negation here and again when saving; for example, KEEP_OPEN true shows an unchecked box.
        closeAfterPost.setSelected(!prefs.getBoolean(Preferences.POST_EDITOR_KEEP_OPEN));

        pingOnPublishButton.setSelected(prefs.getBoolean(Preferences.PING_ENABLED));

        String urlString = prefs.getString(Preferences.PING_URLS);
        // The emptiness check is needed because "".split(" ") yields one empty string, which would
        // otherwise appear as a blank list entry.
        if(urlString.length() > 0)
        {
            String[] urls = urlString.split(" ");
            DefaultListModel urlList = (DefaultListModel) pingUrlList.getModel();
            for(int ii=0; ii<urls.length; ii+=1)
            {
                urlList.addElement(urls[ii]);
            }
        }
    }

    /* implements java.awt.event.ActionListener.actionPerformed(java.awt.event.ActionEvent) */
    public void actionPerformed(ActionEvent e)
    {
        // The buttons are told apart by identity against the two fields; events from any other
        // source do nothing.
        final Object source = e.getSource();

        if(source == cancelBtn)
        {
            this.dispose();
        }
        else if(source == okBtn)
        {
            // Saving happens before dispose so the widgets are read while the dialog still exists.
            savePreferences();
            this.dispose();
        }
    }

    /**
     * Writes each widget's state back under the same keys populateComponents reads, applying the
     * inverse of each conversion made there.
     */
    private void savePreferences()
    {
        Preferences prefs = BriteriaApp.preferences;

        // Every setPreference call below is enclosed between startBatchSave and endBatchSave; a
        // new write placed after endBatchSave would fall outside the batch.
        prefs.startBatchSave();

        prefs.setPreference(Preferences.CHECK_FOR_UPDATES, new Boolean(checkForUpdate.isSelected()));
        prefs.setPreference(Preferences.BLOG_MANAGER_AT_STARTUP, new Boolean(blogManagerOnStartup.isSelected()));
        prefs.setPreference(Preferences.POST_EDITOR_AT_STARTUP, new Boolean(editorOnStartup.isSelected()));

        // Writes the same two strings that populateComponents checks, so a value saved here
        // reselects the same radio button when the dialog is opened again.
        if(doubleClickOpensEditor.isSelected())
            prefs.setPreference(Preferences.DROP_PAD_DOUBLECLICK, "editor");
        else
            prefs.setPreference(Preferences.DROP_PAD_DOUBLECLICK, "manager");

        // The sync size is stored as the field's text string, matching the getString used to load
        // it.
        prefs.setPreference(Preferences.INITIAL_SYNCHRONIZATION_SIZE, postsToSync.getText());
        prefs.setPreference(Preferences.TIMEZONE, (String)timeZoneCombo.getSelectedItem());

        prefs.setPreference(Preferences.POST_EDITOR_P_ON_ENTER, new Boolean(startParagraph.isSelected()));
        prefs.setPreference(Preferences.POST_EDITOR_TAGLINE, new Boolean(insertTagline.isSelected()));
        prefs.setPreference(Preferences.POST_EDITOR_SPELLCHECK_AUTO, new Boolean(spellcheckAsYouType.isSelected()));
        prefs.setPreference(Preferences.POST_EDITOR_KEEP_OPEN, new Boolean(!closeAfterPost.isSelected()));

        prefs.setPreference(Preferences.PING_ENABLED, Boolean.valueOf(pingOnPublishButton.isSelected()));

        // Joins the list entries with single spaces and no trailing separator, e.g. [a, b, c]
        // gives "a b c" and an empty list gives "", which populateComponents reads back through
        // its emptiness check.
        StringWriter pingUrlsWriteable = new StringWriter();
        Enumeration urls = ((DefaultListModel)pingUrlList.getModel()).elements();
        while(urls.hasMoreElements())
        {
            // The cast holds because only strings are ever added to this model, both from the add
            // button and from the split in populateComponents.
            pingUrlsWriteable.write((String) urls.nextElement());
            if(urls.hasMoreElements())
            {
                pingUrlsWriteable.write(' ');
            }
        }
        prefs.setPreference(Preferences.PING_URLS, pingUrlsWriteable.toString());

        // Closes the batch opened by startBatchSave at the top of this method.
        prefs.endBatchSave();
    }

    /**
     * An action which shows the preferences dialog.
     */
    public static class ShowPreferencesAction extends AbstractActionX
    {
        /** Instance of <code>ShowPreferencesAction</code>. */
        private static ShowPreferencesAction instance;

        /**
         * Creates a new instance of <code>ShowPreferencesAction</code>.
         */
        public ShowPreferencesAction()
        {
            // The action's label and tooltip come from the same strings bundle the dialog uses.
            putValue(NAME, UIUtils.getStringsBundle().getString("show_preferences"));
            putValue(SHORT_DESCRIPTION, UIUtils.getStringsBundle().getString("show_preferences_description"));
        }

        /* implements java.awt.event.ActionListener.actionPerformed(ActionEvent) */
        public void actionPerformed(ActionEvent e)
        {
            // A new dialog is built with no parent frame on every call, so it reloads the current
            // preferences each time; because it is modal, setVisible blocks until the dialog is
            // disposed.
            PreferencesDialog prefsDialog = new PreferencesDialog();
            prefsDialog.setVisible(true);
        }

        /**
         * Returns the single instance of <code>ShowPreferencesAction</code>.
         * @return the single instance of <code>ShowPreferencesAction</code>
         */
        public static ShowPreferencesAction getInstance()
        {
            // The instance is created lazily on first request and returned unchanged after that.
            if(instance == null)
                instance = new ShowPreferencesAction();

            return instance;
        }
    }
}

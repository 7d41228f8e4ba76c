/*
 * Walks the user through adding blogs in four cards of one CardLayout: a site URL, the platform
 * and API endpoint, the login, and a checklist of the account's blogs. currentStep records which
 * card is shown and decides what the shared Next and Back buttons and the Enter key do. Step 1 may
 * jump straight to step 3 when discovery finds both the platform and the endpoint. The network
 * work of each step runs in a SwingWorker whose construct result is handed to finished, which then
 * switches cards. Finish checks the chosen blogs against the global list, fetches their user info
 * and categories, saves them, synchronizes each one and then closes the wizard.
 */
package com.briteria.ui;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.factories.ButtonBarFactory;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.briteria.Logger;
import com.briteria.BriteriaApp;
import com.briteria.data.Blog;
import com.briteria.data.dao.BlogDAO;
import com.briteria.persistence.HibernateUtil;
import com.briteria.publishing.BlogPlatforms;
import com.briteria.publishing.BlogUtil;
import com.briteria.publishing.xmlrpc.BlogOperationException;
import com.briteria.publishing.xmlrpc.BlogOperationNotSupportedException;
import com.briteria.publishing.xmlrpc.BlogOperations;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.apache.commons.httpclient.HttpURL;
import org.apache.commons.httpclient.HttpsURL;
import org.apache.commons.httpclient.URI;
import org.apache.commons.httpclient.URIException;

/**
 * A 4-step wizard for adding a new blog.
 */
public class AddBlogWizard extends JDialog implements ActionListener,
        ListSelectionListener {
    /**
     * Card names for the four steps. currentStep is compared against these with ==, so it must
     * only ever hold one of these constants.
     */
    private static final String STEP1 = "1";

    private static final String STEP2 = "2";

    private static final String STEP3 = "3";

    private static final String STEP4 = "4";

    /**
     * Name of the card on show, always changed together with a showStep call; doNextAction and
     * doBackAction branch on it.
     */
    String currentStep = STEP1;

    private ResourceBundle stringBundle;

    private JPanel cardsPanel;

    private CardLayout cards;

    private JButton backBtn;

    private JButton nextBtn;

    private JButton finishBtn;

    private JButton cancelBtn;

    private JTextField urlField;

    private JComboBox platformCombo;

    private JTextField endpointField;

    private JTextField usernameField;

    private JPasswordField passwordField;

    /**
     * Background of a freshly made text field, used to undo the error highlight once a field
     * validates.
     */
    private Color defaultTextFieldBg;

    private Color errorBackground;

    private JLabel step1StatusLabel;

    private JLabel step2StatusLabel;

    private JLabel step3StatusLabel;

    /**
     * Holds the Blog objects found in step 3; its selection drives the Finish button through
     * valueChanged and is what doFinish adds.
     */
    private CheckboxList blogList;

    private JLabel step4StatusLabel;

    /**
     * Creates the "add blog" wizard without an owner.
     *
     * @exception java.awt.HeadlessException
     */
    public AddBlogWizard() throws HeadlessException {
        initializeComponents();
    }

    /**
     * Creates the "add blog" wizard.
     *
     * @exception java.awt.HeadlessException
     */
    public AddBlogWizard(Frame owner, boolean modal) throws HeadlessException {
        super(owner, modal);
        initializeComponents();
        urlField.requestFocus();
    }

    /**
     * Creates and initializes the dialog components.
     */
    private void initializeComponents() {
        setResizable(false);

        // Override the default close operation so we can ask user for
        // confirmation.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

        // set the button actions to the escape key
        KeyStroke escSK = KeyStroke
                .getKeyStroke(KeyEvent.VK_ESCAPE, 0, false);
        // Escape runs the same confirmation as the Cancel button, and the WHEN_IN_FOCUSED_WINDOW
        // map makes it work from any focused field.
        AbstractAction cancelAction = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                doCancel();
            }
        };
        this.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
                .put(escSK, "ESCAPE");
        this.getRootPane().getActionMap().put("ESCAPE", cancelAction);

        // obtain the string bundle
        stringBundle = UIUtils.getStringsBundle();

        // save the default text field background
        defaultTextFieldBg = (new JTextField()).getBackground();

        // background used to highlight invalid fields
        errorBackground = new Color(247, 121, 124);

        setTitle(stringBundle.getString("add_blog_title"));

        JPanel mainPanel = new JPanel(new BorderLayout());
        mainPanel.setBorder(Borders.DIALOG_BORDER);
        getContentPane().add(mainPanel, BorderLayout.CENTER);

        // create the buttons bar
        backBtn = new JButton(stringBundle.getString("back"));
        backBtn.addActionListener(this);
        // Back stays disabled until step 1's discovery finishes, and Finish stays disabled until
        // at least one blog is selected in step 4.
        backBtn.setEnabled(false);
        nextBtn = new JButton(stringBundle.getString("next"));
        nextBtn.addActionListener(this);
        finishBtn = new JButton(stringBundle.getString("finish"));
        finishBtn.addActionListener(this);
        finishBtn.setEnabled(false);
        cancelBtn = new JButton(stringBundle.getString("cancel"));
        cancelBtn.addActionListener(this);
        JPanel buttonPanel = ButtonBarFactory.buildWizardBar(backBtn, nextBtn,
                finishBtn, cancelBtn);
        buttonPanel.setBorder(Borders.BUTTON_BAR_GAP_BORDER);
        mainPanel.add(buttonPanel, BorderLayout.PAGE_END);

        // set the card layout for the wizard steps
        cards = new CardLayout();
        cardsPanel = new JPanel(cards);

        // a handy constraints object for placing components in the forms
        CellConstraints cc = new CellConstraints();

        // step 1: enter URL
        step1StatusLabel = new JLabel(" ");
        // Status labels start as a single space so pack() reserves a line of text for later
        // messages; the URL field starts with its scheme selected so typing replaces it.
        urlField = new JTextField("http://");
        urlField.selectAll();
        urlField.addActionListener(this);
        UIUtils.addStandardMenuToTextField(urlField);

        // create the layout and add the components to the panel
        FormLayout layout = new FormLayout("p:grow", "p, 5dlu, p, 5dlu, p");
        // Rows 1, 3 and 5 hold the content and rows 2 and 4 are 5dlu gaps, which is why the field
        // goes to cc.xy(1, 3) and the status label to cc.xy(1, 5).
        PanelBuilder builder = new PanelBuilder(layout);
        builder.add(new JLabel(stringBundle.getString("add_blog_step1")),
                cc.xy(1, 1));
        builder.add(urlField, cc.xy(1, 3));
        builder.add(step1StatusLabel, cc.xy(1, 5));
        cardsPanel.add(builder.getPanel(), STEP1);

        // step 2: choose the platform and the endpoint URL
        step2StatusLabel = new JLabel(" ");
        // The combo's item index doubles as the platform number: discovery selects items by
        // platform value, and later steps pass getSelectedIndex() as the platform, so the order of
        // BlogPlatforms.getStrings() must match those numbers.
        platformCombo = new JComboBox(BlogPlatforms.getStrings());
        endpointField = new JTextField("http://");
        endpointField.addActionListener(this);
        UIUtils.addStandardMenuToTextField(endpointField);

        // create the layout and add the components to the panel
        layout = new FormLayout("right:pref, 5dlu, default",
                "p, 5dlu, p, 5dlu, p, 5dlu, p");
        // Column 1 holds right-aligned labels, column 2 is a gap and column 3 holds the inputs;
        // xyw(1, 1, 3) spans the heading over all three.
        builder = new PanelBuilder(layout);
        builder.add(new JLabel(stringBundle.getString("add_blog_step2")),
                cc.xyw(1, 1, 3));
        JLabel platformLabel = new JLabel(stringBundle.getString("platform"));
        platformLabel.setLabelFor(platformCombo);
        builder.add(platformLabel, cc.xy(1, 3));
        builder.add(platformCombo, cc.xy(3, 3));
        JLabel endpointLabel = new JLabel(stringBundle.getString("endpoint"));
        endpointLabel.setLabelFor(endpointField);
        builder.add(endpointLabel, cc.xy(1, 5));
        builder.add(endpointField, cc.xy(3, 5));
        builder.add(step2StatusLabel, cc.xyw(1, 7, 3));
        cardsPanel.add(builder.getPanel(), STEP2);

        // step 3: enter the login and password
        step3StatusLabel = new JLabel(" ");
        usernameField = new JTextField();
        usernameField.addActionListener(this);
        UIUtils.addStandardMenuToTextField(usernameField);
        passwordField = new JPasswordField();
        passwordField.addActionListener(this);
        UIUtils.addStandardMenuToTextField(passwordField);

        // create the layout and add the components to the panel
        layout = new FormLayout("r:p, 5dlu, p:grow", "p, 5dlu, p, 5dlu, p, 5dlu, p");
        builder = new PanelBuilder(layout);
        builder.add(new JLabel(stringBundle.getString("add_blog_step3")), cc
                .xyw(1, 1, 3));
        JLabel usernameLabel = new JLabel(stringBundle.getString("username"));
        usernameLabel.setLabelFor(usernameField);
        builder.add(usernameLabel, cc.xy(1, 3));
        builder.add(usernameField, cc.xy(3, 3));
        JLabel passwordLabel = new JLabel(stringBundle.getString("password"));
        passwordLabel.setLabelFor(passwordField);
        builder.add(passwordLabel, cc.xy(1, 5));
        builder.add(passwordField, cc.xy(3, 5));
        builder.add(step3StatusLabel, cc.xyw(1, 7, 3));
        cardsPanel.add(builder.getPanel(), STEP3);

        // step 4: select the blogs to be added
        step4StatusLabel = new JLabel(" ");
        blogList = new CheckboxList();
        // The prototype value sizes every cell as wide as a 20-character string instead of
        // measuring each item, and four rows are visible before the list scrolls.
        blogList.setPrototypeCellValue("12345678901234567890");
        blogList.setVisibleRowCount(4);
        blogList.addListSelectionListener(this);
        JScrollPane blogListScrollPane = new JScrollPane(blogList);

        // create the layout and add the components to the panel
        layout = new FormLayout("p:grow", "p, 5dlu, p, 5dlu, p");
        builder = new PanelBuilder(layout);
        builder.add(new JLabel(stringBundle.getString("add_blog_step4")),
                cc.xy(1, 1));
        builder.add(blogListScrollPane, cc.xy(1, 3));
        builder.add(step4StatusLabel, cc.xy(1, 5));
        cardsPanel.add(builder.getPanel(), STEP4);

        // finally add all created panels to the main panel
        mainPanel.add(cardsPanel, BorderLayout.CENTER);

        // pack() runs after all four cards are added, so the dialog takes the size that CardLayout
        // gives the largest card and keeps it, because resizing is off.
        pack();
        setLocationRelativeTo(getOwner());
    }

    /**
     * Enter in the URL or endpoint field acts as Next. In the username field it only moves focus
     * to the password once the name is non-empty. In the password field it runs Next, which checks
     * both fields again in doStep3.
     */
    public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();

        if (source == backBtn) {
            doBackAction();
        } else if (source == nextBtn) {
            doNextAction();
        } else if (source == cancelBtn) {
            doCancel();
        } else if (source == finishBtn) {
            doFinish();
        } else if (source == urlField) {
            doNextAction();
        } else if (source == endpointField) {
            doNextAction();
        } else if (source == usernameField) {
            if (validateUsername()) {
                usernameField.setBackground(defaultTextFieldBg);
                passwordField.requestFocus();
            }
        } else if (source == passwordField) {
            if (validatePassword()) {
                doNextAction();
            }
        }
    }

    /**
     * Asks for confirmation to exit the wizard and closes it on confirmation.
     */
    private void doCancel() {
        // Only a Yes answer closes the wizard; No, or closing the confirmation box, leaves every
        // field and step as it was.
        if (javax.swing.JOptionPane.showConfirmDialog(this, stringBundle
                .getString("add_blog_confirm_exit"), stringBundle
                .getString("add_blog_confirm_exit_title"),
                JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION) {
            setVisible(false);
            dispose();
        }
    }

    /**
     * Validates the passed URL. Checks whether the URL can be constructed and
     * whether it has a host.
     *
     * @param urlStr
     *            The string used to construct the URL
     * @return <code>true</code> if the URL is considered valid,
     *         <code>false</code> otherwise.
     */
    private boolean validateUrl(String urlStr) {
        try {
            URI uri;
            if (urlStr.toLowerCase().startsWith("https")) {
                uri = new HttpsURL(urlStr);
            } else {
                uri = new HttpURL(urlStr);
            }
            if (uri.getHost() == null) {
                return false;
            }
        } catch (URIException e) {
            return false;
        }
        return true;
    }

    /**
     * Validates the username. The username is not allowed to be empty.
     *
     * @return <code>true</code> if the username is considered valid,
     *         <code>false</code> otherwise.
     */
    private boolean validateUsername() {
        // Only the empty string fails, so a username made of spaces passes; the error background
        // set here is reset by the callers, not by this method.
        if (usernameField.getText().length() == 0) {
            usernameField.setBackground(errorBackground);
            step3StatusLabel.setIcon(UIUtils.getIcon("warning_small"));
            step3StatusLabel.setText(stringBundle
                    .getString("add_blog_nousername"));
            return false;
        }
        return true;
    }

    /**
     * Validates the password. The password is not allowed to be empty.
     *
     * @return <code>true</code> if the password is considered valid,
     *         <code>false</code> otherwise.
     */
    private boolean validatePassword() {
        // The password characters are copied into a String just to test the length; as with the
        // username, only an empty value fails.
        if (new String(passwordField.getPassword()).length() == 0) {
            passwordField.setBackground(errorBackground);
            step3StatusLabel.setIcon(UIUtils.getIcon("warning_small"));
            step3StatusLabel.setText(stringBundle
                    .getString("add_blog_nopassword"));
            return false;
        }
        return true;
    }

    /**
     * Next does nothing while step 4 is shown, and doStep3 disables the button once the blog list
     * appears.
     */
    private void doNextAction() {
        if (currentStep == STEP1) {
            doStep1();
        } else if (currentStep == STEP2) {
            doStep2();
        } else if (currentStep == STEP3) {
            doStep3();
        }
    }

    private void doBackAction() {
        // Returning to step 1 disables Back again and resets the endpoint to the bare scheme,
        // because running step 1 again refills it from a fresh discovery.
        if (currentStep == STEP2) {
            backBtn.setEnabled(false);
            currentStep = STEP1;
            showStep(currentStep);
            endpointField.setText("http://");
        } else if (currentStep == STEP3) {
            currentStep = STEP2;
            showStep(currentStep);
        } else if (currentStep == STEP4) {
            // Leaving step 4 swaps Finish back for Next, which doStep3 disabled.
            finishBtn.setEnabled(false);
            nextBtn.setEnabled(true);
            currentStep = STEP3;
            showStep(currentStep);
        }
    }

    private void showStep(String step) {
        cards.show(cardsPanel, step);
    }

    private void doStep1() {
        String urlStr = urlField.getText();
        // validate the URL
        if (!validateUrl(urlStr)) {
            // try again - maybe the user omitted the protocol
            urlStr = "http://".concat(urlStr);
            if (validateUrl(urlStr)) {
                urlField.setText(urlStr);
            } else {
                urlField.setBackground(errorBackground);
                step1StatusLabel
                        .setText(stringBundle.getString("invalid_url"));
                step1StatusLabel.setIcon(UIUtils.getIcon("warning_small"));
                return;
            }
        }

        // we use this bizarre thing to make url visible to the inner class
        // SwingWorker
        final String discoveredUrl = urlStr;

        // discoverBlogPlatform's three parts are repacked in order: the platform, a second
        // platform value (xmlrpc_platform) and the endpoint URL, and finished reads them back by
        // these positions.
        SwingWorker worker = new SwingWorker(this) {
            public Object construct() {
                // will discover the blog platform and the API EP
                Object[] binfo = BlogUtil.discoverBlogPlatform(discoveredUrl);
                // repack the 3 parts into a vector
                Vector vec = new Vector(3);
                vec.add(binfo[0]);
                vec.add(binfo[1]);
                vec.add(binfo[2]);
                return vec;
            }

            public void finished() {
                // update the UI
                Vector vec = (Vector) get();
                Integer platform = (Integer) vec.elementAt(0);
                Integer xmlrpc_platform = (Integer) vec.elementAt(1);
                String endpoint = (String) vec.elementAt(2);
                if (endpoint != null) {
                    endpointField.setText(endpoint);
                }
                // The first platform value wins; xmlrpc_platform only selects the combo item when
                // the first value is null or UNKNOWN.
                if (platform != null && platform.intValue() != BlogPlatforms.UNKNOWN) {
                    platformCombo.setSelectedIndex(platform.intValue());
                } else if (xmlrpc_platform != null
                        && xmlrpc_platform.intValue() != BlogPlatforms.UNKNOWN) {
                    platformCombo.setSelectedIndex(xmlrpc_platform.intValue());
                }

                backBtn.setEnabled(true);
                step1StatusLabel.setText(" ");

                // A known platform together with a discovered endpoint skips straight to the login
                // in step 3; otherwise the user checks both in step 2.
                if (platform != null && platform.intValue() != BlogPlatforms.UNKNOWN
                        && endpoint != null) {
                    currentStep = STEP3;
                } else {
                    currentStep = STEP2;
                }

                // A known platform with no endpoint gets the platform's default endpoint path
                // built from the typed URL. If that text is not a valid java.net.URL, the site URL
                // itself is offered as the endpoint.
                if (platform != null && platform.intValue() != BlogPlatforms.UNKNOWN
                        && endpoint == null) {
                    try {
                        URL url = new URL(urlField.getText());
                        endpoint = BlogPlatforms.getDefaultEndpointPath(
                                platform.intValue(), url);
                    } catch (MalformedURLException mue) {
                        endpoint = urlField.getText();
                    }
                }

                showStep(currentStep);

                // Only the step 2 path writes endpoint into the field here; on the step 3 path the
                // field was already set above.
                if (currentStep == STEP3) {
                    usernameField.requestFocus();
                } else {
                    endpointField.setText(endpoint);
                    platformCombo.requestFocus();
                }
            }
        };

        // These resets and the discovering message apply before the worker starts, clearing any
        // earlier step 1 error.
        urlField.setBackground(defaultTextFieldBg);
        step1StatusLabel.setIcon(null);
        step1StatusLabel.setText(stringBundle.getString("add_blog_discovering"));
        worker.start();
    }

    private void doStep2() {
        if (!validateUrl(endpointField.getText())) {
            endpointField.setBackground(errorBackground);
            step2StatusLabel.setIcon(UIUtils.getIcon("warning_small"));
            step2StatusLabel.setText(stringBundle.getString("invalid_url"));
            return;
        }

        endpointField.setBackground(defaultTextFieldBg);
        step2StatusLabel.setIcon(null);
        step2StatusLabel.setText(" ");

        currentStep = STEP3;
        showStep(currentStep);
        usernameField.requestFocus();
    }

    private void doStep3() {
        // Username and password are read into final locals before validation, so the worker and
        // the Blog objects it builds use the values as they were when Next was pressed.
        final String username = usernameField.getText();
        final String password = new String(passwordField.getPassword());

        // check the existence of username and password
        if (!validateUsername()) {
            return;
        }
        usernameField.setBackground(defaultTextFieldBg);
        if (!validatePassword()) {
            return;
        }
        passwordField.setBackground(defaultTextFieldBg);
        step3StatusLabel.setIcon(null);
        step3StatusLabel.setText(" ");

        // create the URL for the API end-point
        URL url;
        // The endpoint came either from step 2's check or from discovery; a malformed one here is
        // logged as fatal and rethrown unchecked, ending this action before any worker is started.
        try {
            url = new URL(endpointField.getText());
        } catch (MalformedURLException e) {
            Logger.fatal("Cannot create URL in step 3 of Add Blog Wizard.\n"
                    + e.getMessage());
            throw new RuntimeException(e);
        }

        // construct reports a failed getUsersBlogs on the step 3 label through invokeAndWait and
        // returns null; finished then does nothing, leaving the user on step 3 to correct the
        // login.
        SwingWorker worker = new SwingWorker(this) {
            public Object construct() {
                List blogs = null;
                try {
                    blogs = BlogUtil.getUsersBlogs(platformCombo
                            .getSelectedIndex(), url, username, password);
                } catch (BlogOperationException e) {
                    Logger.error("Error getting user's blogs in Add Blog Wizard: "
                            + e.getMessage());
                    // update the UI using the event dispatching thread
                    try {
                        SwingUtilities.invokeAndWait(new Runnable() {
                            public void run() {
                                step3StatusLabel.setIcon(UIUtils
                                        .getIcon("warning_small"));
                                Object[] args = new Object[] { e.getMessage() };
                                String errorStr = MessageFormat.format(
                                        stringBundle
                                                .getString("add_blog_getblogserror"),
                                        args);
                                step3StatusLabel.setText(errorStr);
                            }
                        });
                    } catch (Exception ee) {
                        Logger.error("Exception when updating step 3 labels: "
                                + ee.getMessage());
                    }
                }
                return blogs;
            }

            public void finished() {
                List blogs = (List) get();
                if (blogs != null) {
                    // the current step has been finished, update the UI
                    step3StatusLabel.setText(" ");
                    // push all the returned blogs to the checkbox list
                    DefaultListModel listModel = new DefaultListModel();
                    // Each BlogInfo becomes a Blog carrying this wizard's endpoint text,
                    // credentials and platform index, so the list items are ready to save in
                    // doFinish.
                    for (Iterator it = blogs.iterator(); it.hasNext();) {
                        BlogOperations.BlogInfo info = (BlogOperations.BlogInfo) it.next();
                        Blog blog = new Blog();
                        blog.setBlogId(info.id);
                        blog.setName(info.name);
                        blog.setUrl(info.url);
                        blog.setApiUrl(endpointField.getText());
                        blog.setUsername(username);
                        blog.setPassword(password);
                        blog.setPlatform(platformCombo.getSelectedIndex());
                        listModel.addElement(blog);
                    }
                    blogList.setModel(listModel);
                    // A single blog is preselected, which fires valueChanged and enables Finish at
                    // once.
                    if (listModel.getSize() == 1) {
						blogList.setSelectedIndex(0);
					}
                    nextBtn.setEnabled(false);
                    currentStep = STEP4;
                    showStep(currentStep);
                    blogList.requestFocus();
                }
            }
        };

        step3StatusLabel.setText(stringBundle
                .getString("add_blog_gettingblogs"));
        worker.start();
    }

    private void doFinish() {
        // get the selected blogs
        Object[] sblogs = blogList.getSelectedValues();
        // Only the selected blogs that BriteriaApp.blogs does not already contain, as judged by
        // its contains method, are kept; each one already there gets a message and is skipped.
        final Vector blogs = new Vector(sblogs.length);

        // check if the selected blogs already exist
        for (int i = 0; i < sblogs.length; i++) {
            Blog blogg = (Blog) sblogs[i];
            if (!BriteriaApp.blogs.contains(blogg)) {
                blogs.add(blogg);
            } else {
                Object[] args = new Object[] { blogg.getName() };
                JOptionPane.showMessageDialog(this, MessageFormat.format(
                        stringBundle.getString("add_blog_blog_exists"), args),
                        stringBundle.getString("add_blog_blog_exists_title"),
                        JOptionPane.INFORMATION_MESSAGE);
            }
        }

        // Launch a separate thread to do the synchronizations.
        new SwingWorker(this) {
            // construct fetches, saves and synchronizes the new blogs and sends progress text to
            // the step 4 label through setStatusMsg. With no new blogs it does nothing, and
            // finished still closes the wizard.
            public Object construct() {
                if (blogs.size() > 0) {
                    // Get the user info and categories for the new blogs.
                    for (Iterator it = blogs.iterator(); it.hasNext();) {
                        Blog blogg = (Blog) it.next();
                        // Failures while fetching user info or categories are logged per blog, so
                        // one blog's error does not stop the others or the later save.
                        try {
                            Logger.debug("Getting user info");
                            blogg.setUserInfo(blogg.getUserInfoFromServer());

                            Logger.debug("Getting categories for " + blogg);

                            Object[] args2 = new Object[] { blogg.getName() };
                            setStatusMsg(MessageFormat
                                    .format(
                                            stringBundle
                                                    .getString("add_blog_getting_categories"),
                                            args2));

                            blogg.refreshCategories();
                        } catch (BlogOperationNotSupportedException e) {
                            // the blog doesn't support categories
                            Logger.debug("The blog doesn't support categories.");
                        } catch (BlogOperationException e) {
                            Logger.error(e.getMessage());
                        } catch (Exception e) {
                            Logger.error(e.getMessage());
                        }
                    }

                    // we can now save the blogs in the database
                    BlogDAO blogDao = new BlogDAO();
                    Logger.debug("User selected "
                            + Integer.toString(blogs.size()) + " blogs.");
                    // All new blogs are saved first and committed together by
                    // HibernateUtil.commitAndClose before any synchronization starts.
                    for (Iterator it = blogs.iterator(); it.hasNext();) {
                        Blog b = (Blog) it.next();
                        blogDao.saveBlog(b);
                    }
                    HibernateUtil.commitAndClose();

                    // Perform a synchronization for each added blog.
                    for (Iterator it = blogs.iterator(); it.hasNext();) {
                        // Each blog gets its own BlogSynchronizer, whose STATUS_MESSAGE changes
                        // are forwarded to the step 4 label; a BlogOperationException from
                        // synchronize is swallowed so the remaining blogs still sync.
                        BlogSynchronizer sync = new BlogSynchronizer((Blog) it
                                .next(), 10, true);
                        sync.addPropertyChangeListener(new PropertyChangeListener() {
                            public void propertyChange(PropertyChangeEvent evt) {
                                if (evt.getPropertyName().equals(
                                        BlogSynchronizer.STATUS_MESSAGE)) {
                                    setStatusMsg((String) evt.getNewValue());
                                }
                            }
                        });
                        try {
                            sync.synchronize();
                        } catch (BlogOperationException e) {
                            // ignore
                        }
                    }
                }
                return Boolean.TRUE;
            }

            // Blogs join the global list only here, after saving and syncing, and the wizard is
            // disposed whether or not any blog was added.
            public void finished() {
                // add all the new blogs to the global blogs list
                for (Iterator it = blogs.iterator(); it.hasNext();) {
                    BriteriaApp.blogs.add((Blog) it.next());
                }

                Logger
                        .debug("Blogs have been added, Add Blog Wizard signing out!");

                // close the wizard
                AddBlogWizard.this.dispose();
            }

            // invokeAndWait blocks the caller until the label is updated; any exception from it is
            // logged and the work goes on.
            private void setStatusMsg(final String msg) {
                try {
                    SwingUtilities.invokeAndWait(new Runnable() {
                        public void run() {
                            step4StatusLabel.setText(msg);
                        }
                    });
                } catch (Exception e) {
                    Logger.error("Exception when updating step 4 labels: "
                            + e.getMessage());
                }
            }
        }.start();
    }

    /**
     * Finish is enabled exactly while at least one blog in the list is selected; events from other
     * sources are ignored.
     */
    public void valueChanged(ListSelectionEvent e) {
        if (e.getSource() == blogList) {
            if (blogList.getSelectedIndices().length > 0) {
                finishBtn.setEnabled(true);
            } else {
                finishBtn.setEnabled(false);
            }
        }
    }
}

/*
 * Edits the blog's name, username, password, platform, endpoint and time zone in a dialog, and
 * saves them only if the blog's server confirms them. The constructor builds the form and then
 * fills it from the Blog. On OK, validateData checks the fields locally. doOk then writes the
 * edits into the reattached Blog and fetches the user's blogs from the server. It commits only
 * when one of them matches the new name; otherwise it puts the old values back and rolls back.
 * Cancel and Escape only hide the dialog.
 */
package com.briteria.ui;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.factories.ButtonBarFactory;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.briteria.Logger;
import com.briteria.BriteriaApp;
import com.briteria.data.Blog;
import com.briteria.data.Preferences;
import com.briteria.data.dao.BlogDAO;
import com.briteria.persistence.HibernateUtil;
import com.briteria.publishing.BlogPlatforms;
import com.briteria.publishing.BlogUtil;
import com.briteria.publishing.xmlrpc.BlogOperationException;
import com.briteria.publishing.xmlrpc.BlogOperations;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;

import org.apache.commons.httpclient.HttpURL;
import org.apache.commons.httpclient.HttpsURL;
import org.apache.commons.httpclient.URI;
import org.apache.commons.httpclient.URIException;

/**
 * Listens to its own OK and Cancel buttons, the platform combo and the default-timezone checkbox;
 * actionPerformed tells them apart by event source.
 */
public class BlogPropertiesDialog extends JDialog implements
        ActionListener
{
    /**
     * Also serves as the lock in doOk, so edits here cannot interleave with other code that
     * synchronizes on the same Blog, such as BlogSynchronizer.
     */
    private Blog blog;
    private ResourceBundle stringBundle;
    /**
     * Captured from a fresh JTextField so validateData can clear earlier error highlighting back
     * to the look-and-feel colour.
     */
    private Color defaultTextFieldBg;
    private Color errorBackground;
    private JButton cancelBtn;
    private JButton okBtn;
    private JLabel statusLabel;
    private JTextField nameField;
    private JTextField usernameField;
    private JPasswordField passwordField;
    private JComboBox platformCombo;
    private JTextField endpointField;
    private JCheckBox useDefaultTimezone;
    private JComboBox timeZoneCombo;

    /**
     * Components must exist before populateComponents fills them, and pack runs after both so the
     * dialog is sized to the populated form.
     */
    public BlogPropertiesDialog(Blog _blog, Frame parent, boolean
            modal) throws HeadlessException
    {
        super(parent, modal);

        blog = _blog;

        initializeComponents();
        populateComponents();

        pack();

        setLocationRelativeTo(getOwner());

    }

    private void initializeComponents()
    {
        setResizable(false);
        setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);

        KeyStroke escapeKey = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0,
                false);
        Action escapeAction = new AbstractAction()
        {
            public void actionPerformed(ActionEvent event)
            {
                doCancel();
            }
        };
        // Bound at WHEN_IN_FOCUSED_WINDOW so Escape cancels whichever field has focus.
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put
                (escapeKey,
                        "ESCAPE");
        getRootPane().getActionMap().put("ESCAPE", escapeAction);

        stringBundle = UIUtils.getStringsBundle();

        defaultTextFieldBg = (new JTextField()).getBackground();
        errorBackground = new Color(247, 121, 124);

        setTitle(stringBundle.getString("blog_props_title"));

        okBtn = new JButton(stringBundle.getString("ok"));
        okBtn.addActionListener(this);
        // Making OK the default button lets Enter submit from any field.
        getRootPane().setDefaultButton(okBtn);

        cancelBtn = new JButton(stringBundle.getString("cancel"));
        cancelBtn.addActionListener(this);

        JPanel buttonPanel = ButtonBarFactory.buildOKCancelBar(okBtn,
                cancelBtn);
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        getContentPane().add(buttonPanel, BorderLayout.PAGE_END);

        statusLabel = new JLabel(" ");
        nameField = new JTextField();
        usernameField = new JTextField();
        passwordField = new JPasswordField();
        // The selected index is used directly as the blog's platform code, both when reading and
        // when saving, so the order of these strings must match those codes.
        platformCombo = new JComboBox(BlogPlatforms.getStrings());
        // Registered before populateComponents selects the blog's platform; JComboBox fires an
        // action event on that selection, which runs the platform branch of actionPerformed and
        // fills or disables the endpoint field.
        platformCombo.addActionListener(this);
        endpointField = new JTextField();
        useDefaultTimezone = new JCheckBox(stringBundle.getString
                ("blog_props_use_default_timezone"));
        useDefaultTimezone.addActionListener(this);
        timeZoneCombo = new JComboBox(UIUtils.timeZones);

        // Odd rows hold content and even rows are gaps, so components sit on rows 1 to 17; column
        // 2 is the gap between labels and fields.
        FormLayout layout = new FormLayout(
                "right:pref, 3dlu, 100dlu:grow",
                "p, 5dlu, p, 8dlu, p, 8dlu, p, 8dlu, p, 8dlu, p, " +
                        "5dlu, p, 5dlu, p, 5dlu, p");

        PanelBuilder builder = new PanelBuilder(layout);
        CellConstraints cc = new CellConstraints();

        // The heading spans all three columns and shows the blog's name as it was when the dialog
        // opened.
        builder.addLabel((MessageFormat.format(stringBundle.getString
                ("blog_props_description"), blog.getName())),
                cc.xyw(1, 1, 3));

        builder.addLabel(stringBundle.getString("name"), cc.xy(1, 3));
        builder.add(nameField, cc.xy(3, 3));

        builder.addLabel(stringBundle.getString("username"), cc.xy(1, 5));
        builder.add(usernameField, cc.xy(3, 5));

        builder.addLabel(stringBundle.getString("password"), cc.xy(1, 7));
        builder.add(passwordField, cc.xy(3, 7));

        builder.addLabel(stringBundle.getString("platform"), cc.xy(1, 9));
        builder.add(platformCombo, cc.xy(3, 9));

        builder.addLabel(stringBundle.getString("endpoint"), cc.xy(1, 11));
        builder.add(endpointField, cc.xy(3, 11));

        builder.add(useDefaultTimezone, cc.xy(3, 13));
        builder.addLabel(stringBundle.getString("blog_props_timezone"),
                cc.xy(1, 15));
        builder.add(timeZoneCombo, cc.xy(3, 15));


        builder.add(statusLabel, cc.xyw(1, 17, 3));

        builder.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        getContentPane().add(builder.getPanel(), BorderLayout.CENTER);
    }

    private void populateComponents()
    {
        nameField.setText(blog.getName());
        usernameField.setText(blog.getUsername());
        platformCombo.setSelectedIndex(blog.getPlatform());

        // A null time zone means the blog follows the default: the combo shows the preference
        // value but is disabled.
        if (blog.getTimeZone() == null)
        {
            useDefaultTimezone.setSelected(true);
            timeZoneCombo.setEnabled(false);
            timeZoneCombo.setSelectedItem(BriteriaApp.preferences.getString(Preferences.TIMEZONE));
        }
        else
        {
            timeZoneCombo.setSelectedItem(blog.getTimeZone());
        }

    }

    public void actionPerformed(ActionEvent ev)
    {
        Object sender = ev.getSource();

        if (sender == okBtn)
        {
            doOk();
        }
        else if (sender == cancelBtn)
        {
            doCancel();
        }
        else if (sender == useDefaultTimezone)
        {
            // The combo is editable only while the default is not in use; doOk reads it only in
            // that case.
            if (useDefaultTimezone.isSelected())
            {
                timeZoneCombo.setEnabled(false);
            }
            else
            {
                timeZoneCombo.setEnabled(true);
            }
        }
        else if (sender == platformCombo)
        {
            // For platforms with an editable endpoint the field is reset to the blog's stored API
            // URL; otherwise it is cleared and disabled, and doOk then keeps the stored URL.
            if (BlogPlatforms.supportsEditableEndpointPath
                    (platformCombo.getSelectedIndex()))
            {
                endpointField.setText(blog.getApiUrl());
                endpointField.setEnabled(true);
            }
            else
            {
                endpointField.setText("");
                endpointField.setEnabled(false);
            }
        }
    }

    /**
     * Only hides the dialog; nothing is written to the blog, because all writes happen in doOk.
     */
    private void doCancel()
    {
        setVisible(false);
    }

    /**
     * Returns without closing when validation fails or the server check fails, so the user can
     * correct the form and press OK again.
     */
    private void doOk()
    {
        List blogs = null;
        URL url;
        boolean blogFound = false;

        if (validateData())
        {
            synchronized (blog)
            {
                BlogDAO dao = new BlogDAO();

                // The blog is reattached through the DAO before any setter runs, so the later
                // updateBlog and commit or rollback act on it.
                dao.reattachBlog(blog);
                // kept to be put back if the server check fails
                String[] saved = {blog.getName(), blog.getUsername(), blog.getPassword(), blog.getApiUrl()};
                int savedPlatform = blog.getPlatform();

                blog.setName(nameField.getText());
                blog.setUsername(usernameField.getText());

                String pwd = new String(passwordField.getPassword());

                // The password field is never filled from the blog, so an empty field keeps the
                // stored password.
                if (pwd.length() > 0)
                {
                    blog.setPassword(pwd);
                }
                blog.setPlatform(platformCombo.getSelectedIndex());

                // A disabled endpoint field leaves the stored API URL in use.
                if (endpointField.isEnabled())
                {
                    blog.setApiUrl(endpointField.getText());
                }

                try
                {
                    // validateData only checks the endpoint when the field is enabled; a malformed
                    // URL here is logged as fatal and rethrown unchecked.
                    url = new URL(blog.getApiUrl());
                }
                catch (MalformedURLException e)
                {
                    Logger.fatal("Cannot create URL in changing Blog Propertiess.\n" + e.getMessage());
                    throw new RuntimeException(e);
                }

                try
                {
                    // A failed request is only logged, so blogs stays null and is reported below
                    // as an invalid URL.
                    blogs = BlogUtil.getUsersBlogs(blog.getPlatform(), url, blog.getUsername(),
                            blog.getPassword());
                }
                catch (BlogOperationException ex)
                {
                    Logger.error("Error getting user's blogs in changing Blog Properties " + ex.getMessage());
                }

                if (blogs != null)
                {
                    for (Iterator i = blogs.iterator(); i.hasNext();)
                    {
                        BlogOperations.BlogInfo tmp = (BlogOperations.BlogInfo) i.next();
                        // The match ignores case and the last match wins. For example, a new name
                        // "Travel" matches a server blog "travel" with id 7, and blogId becomes 7.
                        if (blog.getName().equalsIgnoreCase(tmp.name))
                        {
                            blog.setBlogId(tmp.id);
                            blogFound = true;
                        }
                    }
                    if (!blogFound)
                    {
                        nameField.setBackground(errorBackground);
                        statusLabel.setIcon(UIUtils.getIcon("warning_small"));
                        statusLabel.setText(stringBundle.getString("blog_props_wrongname"));
                    }
                }
                else
                {
                    endpointField.setBackground(errorBackground);
                    statusLabel.setIcon(UIUtils.getIcon("warning_small"));
                    statusLabel.setText(stringBundle.getString("invalid_url"));
                }


                // Restores the five fields changed above; the time zone has not been touched yet,
                // so it needs no restore. The rollback discards any pending changes.
                if (!blogFound)
                {
                    blog.setName(saved[0]);
                    blog.setUsername(saved[1]);
                    blog.setPassword(saved[2]);
                    blog.setApiUrl(saved[3]);
                    blog.setPlatform(savedPlatform);
                    HibernateUtil.rollbackAndClose();
                    return;
                }

                // The time zone is written only after the server has confirmed the blog.
                if (useDefaultTimezone.isSelected())
                {
                    blog.setTimeZone(null);
                }
                else
                {
                    blog.setTimeZone((String) timeZoneCombo.getSelectedItem());
                }

                dao.updateBlog(blog);
                HibernateUtil.commitAndClose();
            }
        }

        // blogFound is also false when validation failed, so the dialog stays open in both cases.
        if (blogFound)
        {
            setVisible(false);
        }
    }

    /**
     * Clears the previous error state first, then checks name, username and endpoint in that
     * order; it stops at the first failure, so only one field is highlighted.
     */
    private boolean validateData()
    {
        statusLabel.setIcon(null);
        statusLabel.setText(" ");
        nameField.setBackground(defaultTextFieldBg);
        usernameField.setBackground(defaultTextFieldBg);
        endpointField.setBackground(defaultTextFieldBg);

        if (nameField.getText().length() == 0)
        {
            nameField.setBackground(errorBackground);
            statusLabel.setIcon(UIUtils.getIcon("warning_small"));
            statusLabel.setText(stringBundle.getString("blog_props_noname"));
            return false;
        }

        if (usernameField.getText().length() == 0)
        {
            usernameField.setBackground(errorBackground);
            statusLabel.setIcon(UIUtils.getIcon("warning_small"));
            statusLabel.setText(stringBundle.getString
                    ("blog_props_nousername"));
            return false;
        }

        // Test for endpoint validity
        if (endpointField.isEnabled())
        {
            boolean isValidEndpoint = true;
            String endpoint = endpointField.getText();

            try
            {
                URI endpointAsURI;

                if (endpoint.toLowerCase().startsWith("https"))
                {
                    endpointAsURI = new HttpsURL(endpoint);
                }
                else
                {
                    endpointAsURI = new HttpURL(endpoint);
                }

                // A string that parses but yields no host is rejected just like one that fails to
                // parse.
                if (endpointAsURI.getHost() == null)
                {
                    isValidEndpoint = false;
                }
            }
            catch (URIException exp)
            {
                isValidEndpoint = false;
            }

            if (!isValidEndpoint)
            {
                endpointField.setBackground(errorBackground);
                statusLabel.setIcon(UIUtils.getIcon("warning_small"));
                statusLabel.setText(stringBundle.getString("invalid_url"));
                return false;
            }
        }

        return true;
    }
}

package com.briteria.ui;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.factories.ButtonBarFactory;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.briteria.Logger;
import com.realobjects.eop.bean.EditorBean;
import com.realobjects.eop.bean.custom.CustomDialogUtil;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

/**
 * InsertLinkDialog class
 */
public class InsertLinkDialog extends JDialog implements ActionListener {
    private ResourceBundle stringBundle;
    private JTextField urlField;
    private JButton okBtn;
    private JButton cancelBtn;

    /**
     * Stays false until a cancel path runs; callers read it only after setVisible(true) returns.
     */
    private boolean actionCancelled = false;

    /**
     * Construct Insert Link dialog.
     */
    public InsertLinkDialog() {
        initializeComponents();
    }

    /**
     * Construct Insert Link dialog.
     *
     * @param owner
     *            dialog parent
     */
    public InsertLinkDialog(Frame owner) throws HeadlessException {
        super(owner);
        initializeComponents();
    }

    private void initializeComponents() {

        setResizable(true);
        setModal(true);
        // The close box does nothing by itself, so the window listener below can route it through
        // doCancel and set the cancel flag before the dialog goes away.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                doCancel();
            }
        });

        KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, false);
        AbstractAction escapeAction = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                doCancel();
            }
        };

        // WHEN_IN_FOCUSED_WINDOW makes Escape work while any component in the dialog has focus,
        // including the text field.
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(stroke,
                "ESCAPE");
        getRootPane().getActionMap().put("ESCAPE", escapeAction);

        stringBundle = UIUtils.getStringsBundle();
        setTitle(stringBundle.getString("insert_link_title"));

        JPanel panel = new JPanel(new BorderLayout());
        panel.setBorder(Borders.DIALOG_BORDER);
        // createPropertiesPanel must run before the clipboard prefill below, because it is what
        // creates urlField.
        panel.add(createPropertiesPanel(), BorderLayout.CENTER);
        panel.add(createButtonBar(), BorderLayout.PAGE_END);

        getContentPane().add(panel);
        
        String clipboardUrl = getUrlFromClipboard();
        if (clipboardUrl != null)
        	urlField.setText(clipboardUrl);
        else 
        	urlField.setText("http://");
        // Selecting the prefilled text lets the first keystroke replace it rather than append to
        // it.
        urlField.selectAll();  
        
        // pack() runs last so the size fits the finished layout.
        pack();
    }

    /**
     * Returns the clipboard URL as a string, or null when the clipboard is empty, holds no usable
     * URL, or cannot be read.
     */
    private String getUrlFromClipboard()
    {
    	String url = null;
        Clipboard clip = Toolkit.getDefaultToolkit().getSystemClipboard();
        Transferable data = clip.getContents(null);
        if (data != null) {
        	
        	DataFlavor flavor = null;
        	
        	try {
        		flavor = new DataFlavor("application/x-java-url; class=java.net.URL");
        	}
        	catch(ClassNotFoundException e) {
        		Logger.error("Unable to create URL Data Flavor");
        	}
        	
        	try {
        		// The java.net.URL flavor is tried first, and plain text only as a fallback.
        		if (data.isDataFlavorSupported(flavor)) {
        			url = ((URL)data.getTransferData(flavor)).toString();
        		}
        		else if (data.isDataFlavorSupported(DataFlavor.stringFlavor)) {
        			String datastring = (String)data.getTransferData(DataFlavor.stringFlavor);
        			// test if really a URL
        			try {
        				new URL(datastring);
        				url = datastring;
        			} 
        			catch (MalformedURLException m) {
        				// no url
        			}
        		}
			} catch (UnsupportedFlavorException e) {
        		// again, no url...
			} catch (IOException e) {
        		// none again...
			}
        }
        return url;
    }
    
    private JComponent createButtonBar() {

        okBtn = new JButton(stringBundle.getString("ok"));
        okBtn.addActionListener(this);
        // Making OK the default button lets Enter confirm the dialog.
        getRootPane().setDefaultButton(okBtn);

        cancelBtn = new JButton(stringBundle.getString("cancel"));
        cancelBtn.addActionListener(this);

        JPanel bbar = ButtonBarFactory.buildOKCancelBar(okBtn, cancelBtn);
        bbar.setBorder(Borders.BUTTON_BAR_GAP_BORDER);
        return bbar;
    }

    private JComponent createPropertiesPanel() {

        urlField = new JTextField();

        // There are three columns: a right-aligned label, a 3dlu gap and a 150dlu field. Column 2
        // is only the gap, so the field goes in column 3.
        FormLayout layout = new FormLayout("right:pref, 3dlu, 150dlu", "pref");

        PanelBuilder builder = new PanelBuilder(layout);
        CellConstraints cc = new CellConstraints();

        builder.addLabel(stringBundle.getString("insert_link_url"), cc.xy(1, 1));
        builder.add(urlField, cc.xy(3, 1));

        return builder.getPanel();
    }

    /**
     * Returns the href to be inserted.
     *
     * @return the href to insert
     */
    public String getHref() {
        return urlField.getText();
    }

    /**
     * Sets the href shown in the dialog.
     *
     * @param href
     *            href to add to dialog
     */
    public void setHref(String href) {
        urlField.setText(href);
    }

    /**
     * Returns <code>true</code> if the user cancelled the action else
     * <code>false</code>.
     *
     * @return <code>true</code> if the user cancelled the action else
     *         <code>false</code>
     */
    public boolean isActionCancelled() {
        return actionCancelled;
    }

    /**
     * Invoked when an action occurs.
     *
     * @param e
     *            action event
     */
    public void actionPerformed(ActionEvent e) {
        Object src = e.getSource();
        // Only the two buttons register this listener, so the source is one of them.
        if (src == okBtn) {
            doOk();
        } else if (src == cancelBtn) {
            doCancel();
        }
        dispose();
    }

    private void doOk() {
        actionCancelled = false;
        dispose();
    }

    private void doCancel() {
        actionCancelled = true;
        dispose();
    }

    /**
     * Insert Link action
     *
     */
    public static class InsertLinkAction extends AbstractAction {

        /** {@inheritDoc} */
        public void actionPerformed(ActionEvent event) {
            // ACTIONID, apiobject and EOPDATA must be set on this action by whoever fires it. A
            // missing EOPDATA or attributes entry would make the next lines throw.
            String sActionId = (String) getValue("ACTIONID");
            EditorBean eb = (EditorBean) getValue("apiobject");
            Hashtable docData = (Hashtable) getValue("EOPDATA");
            Hashtable attr = (Hashtable) docData.get("attributes");

            PostEditor postEditor = UIUtils.findPostEditorParent(eb);
            InsertLinkDialog dialog = new InsertLinkDialog(postEditor);
            // Centering happens before setVisible, so the dialog first appears already positioned
            // over the editor.
            CustomDialogUtil.centerOnComponent(postEditor, dialog);

            if (sActionId.equals("LINKPROPERTIES")) {
                dialog.setHref((String) attr.get("href"));
            }

            // The dialog is modal, so this call blocks until one of the close paths disposes it.
            dialog.setVisible(true);
            putValue("cancelaction", new Boolean(dialog.isActionCancelled()));
            // The field text is stored whatever the cancel flag says, so callers must check
            // cancelaction.
            attr.put("href", dialog.getHref());
        }
    }
}

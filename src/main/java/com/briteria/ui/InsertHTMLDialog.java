/*
 * Collects a block of HTML from the user in a modal dialog and hands it to an editor bean. The
 * dialog holds a wrapping text area plus OK and Cancel buttons; OK, Cancel, Escape and the window
 * close box all end in dispose, and every path except OK sets actionCancelled to true.
 * InsertHTMLAction builds the dialog over the enclosing PostEditor and shows it. Because the
 * dialog is modal, setVisible blocks until it closes, so the action then reads isActionCancelled
 * and getHTML and inserts the text only when OK was chosen.
 */
package com.briteria.ui;

import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.factories.ButtonBarFactory;
import com.realobjects.eop.bean.EditorBean;
import com.realobjects.eop.bean.custom.CustomDialogUtil;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;

/**
 * InsertHTMLDialog class
 */
public class InsertHTMLDialog extends JDialog implements ActionListener {
    private ResourceBundle stringBundle;
    private JTextArea htmlEditor;
    private JButton okBtn;
    private JButton cancelBtn;

    /**
     * Starts false and is set by doOk or doCancel. Callers read it only after the modal dialog has
     * closed.
     */
    private boolean actionCancelled = false;

    /**
     * Construct Insert HTML dialog.
     */
    public InsertHTMLDialog() {
        initializeComponents();
    }

    /**
     * Construct Insert HTML dialog.
     *
     * @param owner
     *            dialog parent
     */
    public InsertHTMLDialog(Frame owner) throws HeadlessException {
        super(owner);
        initializeComponents();
    }

    private void initializeComponents() {

        setResizable(true);
        setModal(true);
        // The default close is turned off so the window listener below routes the close box
        // through doCancel. That marks the action cancelled instead of leaving the flag at false,
        // which would look like OK to the caller.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                doCancel();
            }
        });

        // Bound in the root pane's WHEN_IN_FOCUSED_WINDOW map, so Escape cancels whichever child
        // has focus, including the text area.
        KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, false);
        AbstractAction escapeAction = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                doCancel();
            }
        };

        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(stroke,
                "ESCAPE");
        getRootPane().getActionMap().put("ESCAPE", escapeAction);

        stringBundle = UIUtils.getStringsBundle();
        setTitle(stringBundle.getString("insert_html_title"));

        JPanel panel = new JPanel(new BorderLayout());
        panel.setBorder(Borders.DIALOG_BORDER);
        panel.add(createPropertiesPanel(), BorderLayout.CENTER);
        panel.add(createButtonBar(), BorderLayout.PAGE_END);

        getContentPane().add(panel);
        // Sizes the dialog from the text area's preferred size of 10 rows by 30 columns, plus the
        // label and button bar.
        pack();
    }

    private JComponent createButtonBar() {

        okBtn = new JButton(stringBundle.getString("ok"));
        okBtn.addActionListener(this);
        // As the default button, OK fires from the root pane's Enter binding whenever the focused
        // component does not consume Enter itself.
        getRootPane().setDefaultButton(okBtn);

        cancelBtn = new JButton(stringBundle.getString("cancel"));
        cancelBtn.addActionListener(this);

        JPanel bbar = ButtonBarFactory.buildOKCancelBar(okBtn, cancelBtn);
        bbar.setBorder(Borders.BUTTON_BAR_GAP_BORDER);
        return bbar;
    }

    private JComponent createPropertiesPanel() {
        JPanel jBuilder = new JPanel( new BorderLayout());

    	// Line wrap keeps long HTML lines visible within the 30-column width, so the scroll pane
    	// normally needs only vertical scrolling.
    	htmlEditor = new JTextArea(10, 30);
    	htmlEditor.setLineWrap(true);
		UIUtils.addStandardMenuToTextField(htmlEditor);
    	
    	JScrollPane scrollpane = new JScrollPane(htmlEditor);
    	
    	jBuilder.add(scrollpane, BorderLayout.CENTER);
    	jBuilder.add(new JLabel(stringBundle.getString("insert_html_description")), BorderLayout.PAGE_START);
    	
        return jBuilder;
    }

    /**
     * Returns the html to be inserted.
     *
     * @return the HTML to insert
     */
    public String getHTML() {
        return htmlEditor.getText();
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
        // Both buttons share this listener, so the source is compared by identity to choose
        // between OK and Cancel.
        Object src = e.getSource();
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
     * Insert HTML action
     *
     */
    public static class InsertHTMLAction extends AbstractActionX {

        private final EditorBean eb;

        /**
         * Creates an instance of this action.
         *
         * @param eb
         *            the editor bean
         */
        public InsertHTMLAction(EditorBean eb) {
            this.eb = eb;
            putValue(SMALL_ICON, UIUtils.getIcon("inserthtml_small"));
            putValue(SMALL_ICON_HOT, UIUtils.getIcon("inserthtmlhot_small"));
            putValue(LARGE_ICON, UIUtils.getIcon("inserthtml_large"));
            putValue(LARGE_ICON_HOT, UIUtils.getIcon("inserthtmlhot_large"));
            putValue(NAME, UIUtils.getStringsBundle().getString("insert_html"));
        }

        public void actionPerformed(ActionEvent event) {

            // The PostEditor found here serves two roles: it is the dialog's owner frame and the
            // component the dialog is centered on.
            PostEditor postEditor = UIUtils.findPostEditorParent(eb);
            InsertHTMLDialog dialog = new InsertHTMLDialog(postEditor);

    	    CustomDialogUtil.centerOnComponent(postEditor, dialog);
            // This call blocks until the dialog is disposed, because initializeComponents made it
            // modal.
            dialog.setVisible(true);

            // When OK is chosen the text is inserted as it stands, with no check; an empty text
            // area yields an empty string.
            if (!dialog.isActionCancelled()) {
                eb.insertHTMLData(dialog.getHTML());
            }
        }
    }
}

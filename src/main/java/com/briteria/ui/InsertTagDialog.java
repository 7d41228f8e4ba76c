/*
 * Shows a modal dialog where the user types comma-separated keywords and turns them into an HTML
 * fragment of tag links for the post editor. InsertTagAction opens the dialog centred on the
 * editor window and waits while it is visible. If OK was pressed, it asks getResultTag for markup
 * in its tag type and inserts that markup into the EditorBean. Inside the dialog, OK, Cancel,
 * Escape and the window close button all end by hiding the dialog, which releases the blocking
 * setVisible call. Only OK sets clickedOk, so isClickedOk is meaningful only after the dialog has
 * closed.
 */
package com.briteria.ui;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.factories.ButtonBarFactory;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.briteria.util.EscapeCharacters;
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
import java.io.StringWriter;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

/**
 * Dialog for inserting semantic tag in the form:
 * <code>tag1, tag2</code>
 *
 */
public class InsertTagDialog extends JDialog
   implements ActionListener
{
   // ----------------------------------------------------------
   // TYPES
   // ----------------------------------------------------------
   /**
    * Action that can be used for initializing InsertTagDialog
    *
    * Action then can be used in menu item or button
    */
   public static class InsertTagAction extends AbstractActionX
   {
      /**
       * Editor window; it is handed to the dialog as its owner Frame and also used to centre the
       * dialog.
       */
      private final PostEditor  postEditor;
      private final EditorBean htmlEditor;
      /**
       * Passed to getResultTag; only TECHNORATI (0) yields markup, and any other value makes the
       * action insert nothing.
       */
      private final int         tagType;
      public InsertTagAction(int tagType, final PostEditor parent,
                             EditorBean htmlEditor)
      {
         this.tagType = tagType;
         postEditor = parent;
         this.htmlEditor = htmlEditor;
         this.putValue(Action.NAME, UIUtils.getStringsBundle().getString("insert_tag"));
         this.putValue(Action.SHORT_DESCRIPTION, UIUtils.getStringsBundle().getString("insert_tag_description"));
         putValue(AbstractActionX.LARGE_ICON, UIUtils.getIcon("tag_large"));
         putValue(AbstractActionX.LARGE_ICON_HOT, UIUtils.getIcon("taghot_large"));
      }
      public void actionPerformed(ActionEvent event)
      {
         // A new dialog per invocation, so clickedOk starts false and the keywords field starts
         // empty every time.
         InsertTagDialog dialog = new InsertTagDialog(postEditor);
         CustomDialogUtil.centerOnComponent(postEditor, dialog);
         // The dialog is modal, so this call blocks until doOk or doCancel hides it.
         dialog.setVisible(true);
         if (dialog.isClickedOk())
         {
            String tag = dialog.getResultTag(tagType);
            // null comes from a tagType that getResultTag does not support.
            if (tag != null)
            {
               htmlEditor.insertHTMLData(tag);
            }
         }
         // A hidden dialog keeps its native resources, so it is disposed whether or not anything
         // was inserted.
         dialog.dispose();
      }
   }

   // ----------------------------------------------------------
   // CONSTANTS
   // ----------------------------------------------------------

   /**
    * Technorati standard.
    */
   public final static int TECHNORATI = 0;

   // ----------------------------------------------------------
   // MEMBER VARIABLES
   // ----------------------------------------------------------
   private ResourceBundle stringBundle;
   // fields
   private JTextField keywordsField;
   // buttons
   private JButton okBtn, cancelBtn;

   /**
    * Set only by doOk and never cleared, so it reports the outcome of the single showing of this
    * dialog.
    */
   private boolean clickedOk = false;

   // ----------------------------------------------------------
   // CONSTRUCTORS
   // ----------------------------------------------------------
   public InsertTagDialog()
   {
      initializeComponents();
   }

   public InsertTagDialog(Frame owner) throws HeadlessException
   {
      super(owner);
      initializeComponents();
   }

   private void initializeComponents()
   {
      setResizable(false);
      setModal(true);
      // Closing the window is routed to the listener below, so it behaves exactly like Cancel and
      // leaves clickedOk false.
      setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
      addWindowListener(new WindowAdapter()
      {
         public void windowClosing(WindowEvent e)
         {
            doCancel();
         }
      });
      // listener for the ESC key. Calls doCancel() method if ESC key is typed
      KeyStroke escapeStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE,
                                                      0, false);
      AbstractAction escapeAction = new AbstractAction()
      {
         public void actionPerformed(ActionEvent actionEvent)
         {
            doCancel();
         }
      };
      // Bound with WHEN_IN_FOCUSED_WINDOW so that Escape cancels even while the text field has
      // focus.
      getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).
         put(escapeStroke, "ESCAPE");
      getRootPane().getActionMap().put("ESCAPE", escapeAction);

      // strings
      stringBundle = UIUtils.getStringsBundle();
      setTitle(stringBundle.getString("insert_tags_title"));

      JPanel contentPane = new JPanel(new BorderLayout());
      contentPane.setBorder(Borders.DIALOG_BORDER);
      contentPane.add(createPropertiesPanel(), BorderLayout.CENTER);
      contentPane.add(createButtonBar(), BorderLayout.PAGE_END);
      getContentPane().add(contentPane);
      // pack sizes the non-resizable dialog to the form's preferred size, with the field fixed at
      // 150 dialog units wide.
      pack();
   }

   private JComponent createButtonBar()
   {
      okBtn = new JButton(stringBundle.getString("ok"));
      okBtn.addActionListener(this);
      // Making OK the default button lets Enter in the keywords field confirm the dialog.
      getRootPane().setDefaultButton(okBtn);
      cancelBtn = new JButton(stringBundle.getString("cancel"));
      cancelBtn.addActionListener(this);
      JPanel panel = ButtonBarFactory.buildOKCancelBar(okBtn, cancelBtn);
      panel.setBorder(Borders.BUTTON_BAR_GAP_BORDER);
      return panel;
   }

   private JComponent createPropertiesPanel()
   {
      keywordsField = new JTextField();

      // Columns are a right-aligned label, a 3dlu gap and a 150dlu field; rows are the
      // description, a 3dlu gap, then the label and field.
      FormLayout layout = new FormLayout
         ("right:pref, 3dlu, 150dlu",
          "pref, 3dlu, pref");

      PanelBuilder builder = new PanelBuilder(layout);
      CellConstraints cc = new CellConstraints();

      // The description spans all three columns of the first row.
      builder.addLabel(stringBundle.getString("insert_tags_description"),
                       cc.xyw(1, 1, 3));
      builder.addLabel(stringBundle.getString("insert_tags_keywords"),
                       cc.xy(1, 3));
      builder.add(keywordsField, cc.xy(3, 3));

      return builder.getPanel();
   }

   // ----------------------------------------------------------
   // BUSINESS METHODS
   // ----------------------------------------------------------
   private void doOk()
   {
      clickedOk = true;
      setVisible(false);
   }

   private void doCancel()
   {
      setVisible(false);
   }

   // ----------------------------------------------------------
   // ACCESSORS
   // ----------------------------------------------------------

   public boolean isClickedOk()
   {
      return clickedOk;
   }

   /**
    * Splits the field on commas together with any whitespace around them, so "java , swing" gives
    * [java, swing], while whitespace at the very start or end of the text stays in the first or
    * last keyword. Returns null for any mode other than TECHNORATI.
    */
   public String getResultTag(int mode)
   {
      String result = null;

      String keywords[] = keywordsField.getText().split("\\s*,\\s*");

      switch (mode)
      {
         case TECHNORATI:
            result = getTechnoratiTag(keywords);
            break;
         default:
            break;
      }
      return result;
   }

   /**
    * Builds one small element that starts with "Tags: " and holds an anchor per non-empty keyword
    * with rel="tag". The keyword is URL-escaped in the href and HTML-escaped as the link text.
    * Empty input still yields the bare "Tags: " wrapper, because splitting an empty string returns
    * one empty element.
    */
   private String getTechnoratiTag(String keywords[])
   {
      StringWriter writer = new StringWriter();
      writer.write("<small>Tags: ");

      for (int i = 0; i < keywords.length; i++)
      {
         String keyword = keywords[i];
         if (keyword.length() > 0)
         {
            //<a href="http://technorati.com/tag/keyword" rel="tag">keyword</a>
            writer.write(
               "<a href=\"http://technorati.com/tag/");
            writer.write(EscapeCharacters.forURL(keyword));
            writer.write("\" rel=\"tag\">");
            writer.write(EscapeCharacters.forHTMLTag(keyword));
            writer.write("</a>");
         }
         // A separator follows each non-empty keyword except the last element, so empty entries
         // add nothing. Example: "a,,b" splits to [a, "", b], giving a link for a, then ", ", then
         // a link for b; a trailing comma adds no element at all.
         if (keyword.length() > 0 && i < keywords.length - 1)
         {
            writer.write(", ");
         }
      }
      writer.write("</small>");

      return writer.toString();
   }

   // ----------------------------------------------------------
   // EVENT HANDLERS
   // ----------------------------------------------------------

   public void actionPerformed(ActionEvent e)
   {
      Object src = e.getSource();
      // Both buttons share this listener, so the event source decides between OK and Cancel.
      if (src == okBtn)
      {
         doOk();
      } else if (src == cancelBtn)
      {
         doCancel();
      }
   }
}

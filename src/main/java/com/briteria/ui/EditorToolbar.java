/*
 * Builds the Swing toolbar for an EditorBean and keeps its controls in step with the editor's
 * state. Each control wraps an EditorAction that carries an action id, and every command and state
 * query goes to the bean's UIProxy under that id. The constructor caches the proxy and registers
 * this object for proxy state events. createToolbar builds the controls and records the selectable
 * ones in the buttons vector, which uiStateChanged walks to copy each action's selected flag from
 * the proxy. createToolbar must run before the first state event, because uiStateChanged reads
 * insertImageBtn directly.
 */
package com.briteria.ui;

import com.briteria.Logger;
import com.realobjects.eop.bean.EditorBean;
import com.realobjects.eop.bean.UIProxy;
import com.realobjects.eop.bean.UIProxyStateEvent;
import com.realobjects.eop.bean.UIProxyStateListener;

import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;

/**
 * <b>Class:</b> EditorToolbar.java<br>
 * This class provides a Swing toolbar for controlling the HTML editor
 */

public class EditorToolbar implements UIProxyStateListener {

    /**
     * The editor bean is kept so actions can be built against it and so the auto-spellcheck toggle
     * can read its initial setting.
     */
    private final EditorBean htmlEditor;
    private final PostEditor postEditor;
    private final UIProxy proxy;

    /**
     * Holds the controls whose selected state uiStateChanged copies from the proxy, in the order
     * they were added. Every element must be an AbstractButton whose action is an EditorAction,
     * because both casts in uiStateChanged depend on it.
     */
    private final Vector buttons = new Vector();

    // toolbar elements
    private JButtonX insertImageBtn;
    private JButtonX colorBtn;
    private JToggleButton boldBtn;
    private JToggleButton italicBtn;
    private JToggleButton underlineBtn;
    private JToggleButton strikeBtn;
    private JToggleButton alignLeftBtn;
    private JToggleButton alignCenterBtn;
    private JToggleButton alignRightBtn;
    private JToggleButton alignJustifyBtn;
    private JToggleButton unorderedListBtn;
    private JToggleButton orderedListBtn;
    private JButtonX blockquoteBtn;
    private JButtonX incIndentBtn;
    private JButtonX decIndentBtn;
    private JButtonX spellcheckBtn;
    private JToggleButton autoSpellcheckBtn;
    private JButtonX insertLinkBtn;
    private JButtonX technoratiTagBtn;
    private JButtonX insertAdBtn;
    private JComboBox fontFaceCombo;
    private JComboBox fontSizeCombo;

    /**
     * Registering here means state events can arrive before createToolbar has built any controls.
     */
    public EditorToolbar(PostEditor owner, EditorBean editor) {
        this.postEditor = owner;
        this.htmlEditor = editor;

        // This single proxy instance serves the whole class: the outer listener, the two combo
        // actions and the image button all query it.
        proxy = htmlEditor.getUIProxy();
        htmlEditor.addUIProxyStateListener(this);
    }

    public JToolBar createToolbar() {
        // Set up the initial standard toolbar
        JToolBar toolbar = new JToolBar();

        LayoutManager layout = new WrapLayout();
        toolbar.setLayout(layout);

        toolbar.setRollover(true);
        toolbar.setFloatable(false);

        // Create the toolbar buttons
        // Font type combo
        String[] fontFaces = { "Default Font",
                "Arial", "Courier", "Helvetica", "Times New Roman",
                "serif", "sans-serif", "cursive", "fantasy", "monospace"};

        fontFaceCombo = new JComboBox(fontFaces);
        // The combo's action is bound to the FONTTYPE id and translates the displayed label into
        // the value the proxy expects.
        fontFaceCombo.setAction(new EditorAction(htmlEditor, "FONTTYPE", fontFaceCombo) {
            public void actionPerformed(ActionEvent ae) {
                Logger.debug("Editor action performed: " + actionId);
                try {
                    // The combo is editable, so the selection may be typed text rather than one of
                    // the listed names, and it is sent unchanged.
                    String fontName = (String) ((JComboBox) component).getSelectedItem();

                    // For example, choosing "Default Font" sends "[Default]", while choosing
                    // "Arial" sends "Arial" as it is.
                    if (fontName.equals("Default Font")) {
                        fontName = "[Default]";
                    }

                    EditorToolbar.this.proxy.doAction(actionId, fontName, ae);
                } catch (Exception e) {
                    Logger.error("Error on editor action " + actionId + ":" + e.getMessage());
                    e.printStackTrace();
                }
            } //actionPerformed

            // Runs the reverse mapping from proxy state to the display label. While the action is
            // disabled, the displayed selection is left as it was.
            public void uiStateChanged(UIProxyStateEvent pse) {
                setEnabled(EditorToolbar.this.proxy.isEnabled(actionId));
                if (EditorToolbar.this.proxy.isEnabled(actionId)) {
                    String uiState = EditorToolbar.this.proxy.getUIState(actionId);

                    if (uiState.equals("[Default]")) {
                        uiState = "Default Font"; //default text
                    }

                    // JComboBox.setSelectedItem fires an ActionEvent, which would run
                    // actionPerformed and send the value back to the proxy. This early return
                    // stops an unchanged state from being echoed.
                    if (((JComboBox) component).getSelectedItem().equals(uiState))
                        return;   // no action needed; already set

                    Logger.debug("UIState: " + uiState);
                    ((JComboBox) component).setSelectedItem(uiState);
                }
            }

        });
        fontFaceCombo.setEditable(true);
        toolbar.add(fontFaceCombo);

        // Font size combo
        String[] fontSizes = {
                "Default Size", "6", "8", "10", "12", "14", "16", "18"
        };
        fontSizeCombo = new JComboBox(fontSizes);
        // Same pattern as the font face combo, but the mapping is not symmetric. Choosing "Default
        // Size" sends "Normal", while a proxy state of "0" is shown as "Default Size". Any other
        // state, such as "12", is shown as is.
        fontSizeCombo.setAction(new EditorAction(htmlEditor, "FONTSIZE", fontSizeCombo) {
            public void actionPerformed(ActionEvent ae) {
                Logger.debug("Editor action performed: " + actionId);
                try {
                    String fontSize = (String) ((JComboBox) component).getSelectedItem();
                    if (fontSize.equals("Default Size")) {
                        fontSize = "Normal";
                    }
                    EditorToolbar.this.proxy.doAction(actionId, fontSize, ae);
                } catch (Exception e) {
                    Logger.error("Error on editor action " + actionId + ":" + e.getMessage());
                    e.printStackTrace();
                }
            }

            public void uiStateChanged(UIProxyStateEvent pse) {
                setEnabled(EditorToolbar.this.proxy.isEnabled(actionId));
                if (EditorToolbar.this.proxy.isEnabled(actionId)) {
                    String uiState = EditorToolbar.this.proxy.getUIState(actionId);

                    if (uiState.equals("0")) {
                        uiState = "Default Size"; //default text
                    }

                    // As with the font face combo, this avoids the ActionEvent that
                    // setSelectedItem would fire when nothing has changed.
                    if (((JComboBox) component).getSelectedItem().equals(uiState))
                        return;   // no action needed; already set

                    Logger.debug("UIState: " + uiState);
                    ((JComboBox) component).setSelectedItem(uiState);
                }
            }

        });
        fontSizeCombo.setEditable(true);
        toolbar.add(fontSizeCombo);

        // Font color button
        colorBtn = new JButtonX(
                new EditorAction(htmlEditor, "COLOR"));
        colorBtn.setIcon(UIUtils.getIcon("font_color"));

        colorBtn.setToolTipText(UIUtils.getStringsBundle().getString("font_color"));
        buttons.add(colorBtn);
        toolbar.add(colorBtn);

        // Bold button
        boldBtn = createToggleButton("BOLD", "bold");
        boldBtn.addMouseListener(JButtonX.RolloverBorderHandler.getInstance());
        boldBtn.setBorderPainted(false);
        buttons.add(boldBtn);
        toolbar.add(boldBtn);

        // Italic button
        italicBtn = createToggleButton("ITALIC", "italic");
        italicBtn.addMouseListener(JButtonX.RolloverBorderHandler.getInstance());
        italicBtn.setBorderPainted(false);
        buttons.add(italicBtn);
        toolbar.add(italicBtn);

        // Underline button
        underlineBtn = createToggleButton("UNDERLINE",
                "underline");
        underlineBtn.addMouseListener(JButtonX.RolloverBorderHandler.getInstance());
        underlineBtn.setBorderPainted(false);
        buttons.add(underlineBtn);
        toolbar.add(underlineBtn);

        // Strikethrough button
        strikeBtn = createToggleButton("STRIKETHROUGH",
                "strikeout");
        strikeBtn.addMouseListener(JButtonX.RolloverBorderHandler.getInstance());
        strikeBtn.setBorderPainted(false);
        buttons.add(strikeBtn);
        toolbar.add(strikeBtn);

        // separator
        toolbar.addSeparator();

        // Align left button
        alignLeftBtn = createToggleButton("ALIGNLEFT",
                "align_left");
        alignLeftBtn.addMouseListener(JButtonX.RolloverBorderHandler.getInstance());
        alignLeftBtn.setToolTipText(UIUtils.getStringsBundle().getString("align_left"));
        alignLeftBtn.setBorderPainted(false);
        buttons.add(alignLeftBtn);
        toolbar.add(alignLeftBtn);

        // Align center button
        alignCenterBtn = createToggleButton("ALIGNCENTER",
                "align_center");
        alignCenterBtn.addMouseListener(JButtonX.RolloverBorderHandler.getInstance());
        alignCenterBtn.setToolTipText(UIUtils.getStringsBundle().getString("align_center"));
        alignCenterBtn.setBorderPainted(false);
        buttons.add(alignCenterBtn);
        toolbar.add(alignCenterBtn);

        // Align right button
        alignRightBtn = createToggleButton("ALIGNRIGHT",
                "align_right");
        alignRightBtn.addMouseListener(JButtonX.RolloverBorderHandler.getInstance());
        alignRightBtn.setToolTipText(UIUtils.getStringsBundle().getString("align_right"));
        alignRightBtn.setBorderPainted(false);
        buttons.add(alignRightBtn);
        toolbar.add(alignRightBtn);

        // Align justify button
        alignJustifyBtn = createToggleButton("ALIGNJUSTIFY",
                "align_justify");
        alignJustifyBtn.addMouseListener(JButtonX.RolloverBorderHandler.getInstance());
        alignJustifyBtn.setToolTipText(UIUtils.getStringsBundle().getString("align_justify"));
        alignJustifyBtn.setBorderPainted(false);
        buttons.add(alignJustifyBtn);
        toolbar.add(alignJustifyBtn);

        // separator
        toolbar.addSeparator();

        // Unordered list button
        unorderedListBtn = createToggleButton("UNORDEREDLIST",
                "ul");
        unorderedListBtn.addMouseListener(JButtonX.RolloverBorderHandler.getInstance());
        unorderedListBtn.setToolTipText(UIUtils.getStringsBundle().getString("unordered_list"));
        unorderedListBtn.setBorderPainted(false);
        buttons.add(unorderedListBtn);
        toolbar.add(unorderedListBtn);

        // Ordered list button
        orderedListBtn = createToggleButton("ORDEREDLIST", "ol");
        orderedListBtn.addMouseListener(JButtonX.RolloverBorderHandler.getInstance());
        orderedListBtn.setToolTipText(UIUtils.getStringsBundle().getString("ordered_list"));
        orderedListBtn.setBorderPainted(false);
        buttons.add(orderedListBtn);
        toolbar.add(orderedListBtn);

        // blockquote button
        blockquoteBtn = new JButtonX(
                new EditorAction(htmlEditor, "INCINDENT"));
        blockquoteBtn.setIcon(UIUtils.getIcon("blockquote"));
        blockquoteBtn.setToolTipText(UIUtils.getStringsBundle().getString("blockquote")); //$NON-NLS-1$
        buttons.add(blockquoteBtn);
        toolbar.add(blockquoteBtn);

        // Indent button
        incIndentBtn = new JButtonX(
                new EditorAction(htmlEditor, "INCINDENT"));
        incIndentBtn.setIcon(UIUtils.getIcon("indent"));
        incIndentBtn.setToolTipText(UIUtils.getStringsBundle().getString("indent"));
        buttons.add(incIndentBtn);
        toolbar.add(incIndentBtn);

        // Unindent button
        decIndentBtn = new JButtonX(
                new EditorAction(htmlEditor, "DECINDENT"));
        decIndentBtn.setIcon(UIUtils.getIcon("unindent"));
        decIndentBtn.setToolTipText(UIUtils.getStringsBundle().getString("unindent")); //$NON-NLS-1$
        buttons.add(decIndentBtn);
        toolbar.add(decIndentBtn);

        // separator
        toolbar.addSeparator();

        // Insert image button
        insertImageBtn = new JButtonX(
                new EditorAction(htmlEditor, "IMAGE"));
        insertImageBtn.setIcon(UIUtils.getIcon("image_small"));
        insertImageBtn.setToolTipText(UIUtils.getStringsBundle().getString("image"));
        toolbar.add(insertImageBtn);

        // Insert link button
        insertLinkBtn = new JButtonX(
                new EditorAction(htmlEditor, "LINK"));
        insertLinkBtn.setIcon(UIUtils.getIcon("link_small"));
        insertLinkBtn.setToolTipText(UIUtils.getStringsBundle().getString("link"));
        toolbar.add(insertLinkBtn);

        // separator
        toolbar.addSeparator();

        // Manual spellcheck button
        spellcheckBtn = new JButtonX(
                new EditorAction(htmlEditor, "SPELLCHECK"));
        spellcheckBtn.setIcon(UIUtils.getIcon("spell"));
        spellcheckBtn.setToolTipText(UIUtils.getStringsBundle().getString("spellcheck"));
        toolbar.add(spellcheckBtn);

        // Auto spellcheck button
        autoSpellcheckBtn = createToggleButton("AUTOSPELLCHECK",
                "autospell");
        autoSpellcheckBtn.addMouseListener(JButtonX.RolloverBorderHandler.getInstance());
        autoSpellcheckBtn.setToolTipText(UIUtils.getStringsBundle().getString("autospell"));
        autoSpellcheckBtn.setBorderPainted(false);
        // The toggle starts from the bean's real-time spelling flag, so it is correct before the
        // first state event arrives.
        autoSpellcheckBtn.setSelected(htmlEditor.getRealTimeSpellingEnabled());
        buttons.add(autoSpellcheckBtn);
        toolbar.add(autoSpellcheckBtn);

        return toolbar;
    }

    /**
     * Binds the given action id to a new EditorAction and sets the icon looked up under the given
     * key. The caller adds the listener, tooltip and border settings, and decides whether to
     * register the button in buttons.
     */
    private JToggleButton createToggleButton(String action, String icon) {
        JToggleButton toggle = new JToggleButton(
                new EditorAction(htmlEditor, action));

        toggle.setIcon(UIUtils.getIcon(icon));

        return toggle;
    }


    /*
     * An UIProxy event was fired by UIProxy: the state of the controls
     * on the UI has changed, so we have to interrogate the proxy for
     * the state of each control and set it in our instance on the toolbar.
     */
    public void uiStateChanged(UIProxyStateEvent pse) {
        // Only the selected flag is copied here. Each button's action id is read back from its
        // EditorAction, so an element with a different action type would fail the cast.
        Iterator iter = buttons.iterator();

        while (iter.hasNext()) {
            AbstractButton btn = (AbstractButton) iter.next();
            String actionId =
                    ((EditorAction) btn.getAction()).getActionId();

            btn.setSelected(proxy.isSelected(actionId));
        }

        // we're not using the EditorActions for all buttons, do it explicitly
        insertImageBtn.setEnabled(proxy.isEnabled("IMAGE"));
        insertImageBtn.setSelected(proxy.isSelected("IMAGE"));
    }

}

package com.briteria.ui;

import com.briteria.ui.actions.PasteAction;
import com.realobjects.eop.bean.EditorBean;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * <b>Class:</b> EditorContextMenu.java<br>
 * This is the context menu in the HTML Editor text component that appears when the user does a right click on the mouse.
 */
public class EditorContextMenu extends MouseAdapter {

    private EditorBean eb;
    private PopupController popupController = null;

    /**
     * Constructor. Needs editor bean as param.
     */
    public EditorContextMenu(EditorBean eb) {
        this.eb = eb;
        popupController = new PopupController();
    }

    public void mousePressed(MouseEvent me) {
        showPopup(me);
    }

    public void mouseReleased(MouseEvent me) {
        showPopup(me);
    }

    private void showPopup(MouseEvent me) {
        if (me.isPopupTrigger()) {
            JPopupMenu menu = createMenu();
            menu.show(me.getComponent(), me.getX(), me.getY());
        }
    }

    private JPopupMenu createMenu() {
        ResourceBundle strings = UIUtils.getStringsBundle();
        JPopupMenu menu = new JPopupMenu();

        createSpellCheckSuggestionMenu(menu);

        // create and add the menu items
        addMenuItem(menu, strings.getString("undo"), "UNDO");
        addMenuItem(menu, strings.getString("redo"), "REDO");
        menu.addSeparator();
        addMenuItem(menu, strings.getString("cut"), "CUT");
        addMenuItem(menu, strings.getString("copy"), "COPY");
        menu.add(new JMenuItem(PasteAction.getInstance()));
        addMenuItem(menu, strings.getString("select_all"),
                "SELECTALL");
        menu.addSeparator();
        addMenuItem(menu, strings.getString("link_properties"), "LINKPROPERTIES", "link_small");
        addMenuItem(menu, strings.getString("image_properties"), "IMAGEPROPERTIES", "image_small");

        return menu;
    }

    /*
     * adds a menu item to the JPopupMenu every time as specified
     * by the actionId param. Checks first if the action is available for the
     * mouse press/release location
     */
    void addMenuItem(JComponent menu, String text, String actionId) {

        if (!eb.getUIProxy().isActionAvailableInContext(actionId))
            return; // action not available for current context. return

        JMenuItem item = new JMenuItem(text);
        item.setActionCommand(actionId);
        item.addActionListener(popupController);
        item.setEnabled(eb.getUIProxy().isEnabled(actionId));
        menu.add(item);
    }

    /*
     * adds a menu item to the JPopupMenu every time as specified
     * by the actionId param. Checks first if the action is available for the
     * mouse press/release location
     */
    void addMenuItem(JComponent menu, String text, String actionId, String icon) {

        if (!eb.getUIProxy().isActionAvailableInContext(actionId))
            return; // action not available for current context. return

        JMenuItem item = new JMenuItem(text);
        item.setActionCommand(actionId);
        item.addActionListener(popupController);
        item.setEnabled(eb.getUIProxy().isEnabled(actionId));
        if (icon != null)
            item.setIcon(UIUtils.getIcon(icon));
        menu.add(item);
    }

    /*
     * Creates the suggestion menu (list of suggested words) if any
     */
    void createSpellCheckSuggestionMenu(JPopupMenu menu) {

        // create the Suggestions menu
        ResourceBundle strings = UIUtils.getStringsBundle();
        JMenu suggestions = new JMenu(strings.getString("suggestions"));

        // if Real Time Spellchecking is enabled and we have
        // a failed word under the mouse cursor, display the
        // list of suggestions in this menu.
        int i;
        if (eb.getRealTimeSpellingEnabled()) {
            if (eb.getFailedWordPos() != null) {
                Vector v = eb.getSuggestionWords(5);
                for (i = 0; i < v.size(); i++)
                    addMenuItem(suggestions, (String) v.elementAt(i),
                            "AUTOSPELLCHECKSUGGESTION");

                menu.add(suggestions);
                menu.addSeparator();
            } // if: there is a failed word position under mouse cursor
        } // if: autospellcheck enabled
    }

    // Receiver for menuitem events.
    // Used when the various menu items are created.
    protected class PopupController implements ActionListener {

        public void actionPerformed(ActionEvent ae) {
            try {
                String actionCommand = ae.getActionCommand();

                if (actionCommand
                        .equals("AUTOSPELLCHECKSUGGESTION")) {
                    eb.getUIProxy().doAction
                            (actionCommand,
                                    ((JMenuItem) ae.getSource()).getText(), null);
                } else {
                    eb.getUIProxy().doAction(actionCommand, null);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    } //(inner)class PopupController
} // class

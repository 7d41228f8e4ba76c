/*
 * A menu whose items are rebuilt each time its popup opens: two toggle actions from
 * BriteriaApp.wm, a separator, then one item per open frame that brings that frame to the front;
 * hiding the popup empties the menu again.
 */
package com.briteria.ui;

import com.briteria.BriteriaApp;

import java.awt.event.ActionEvent;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JFrame;
import javax.swing.JMenu;

public class WindowMenu extends JMenu {

    public WindowMenu() {
    }

    public WindowMenu(String name) {
        super(name);
    }

    public void populateMenu() {
        add(BriteriaApp.wm.getToggleDropPadAction());
        add(BriteriaApp.wm.getToggleBlogManagerAction());
        addSeparator();
        List windows = BriteriaApp.wm.getOpenWindows();
        for (Iterator i = windows.iterator(); i.hasNext();) {
            JFrame frame = (JFrame) i.next();
            add(new BringToFrontAction(frame));
        }
    }

    /**
     * Building on show and clearing on hide keeps the window list current and stops repeated
     * openings from adding duplicate items.
     */
    public void setPopupMenuVisible(boolean visible) {
        if (visible && isEnabled()) {
            populateMenu();
        } else {
            removeAll();
        }
        super.setPopupMenuVisible(visible);
    }

    private class BringToFrontAction extends AbstractAction {
        private final JFrame window;

        public BringToFrontAction(JFrame window) {
            this.window = window;
            // The item label is the frame's title at the moment the menu is populated.
            putValue(AbstractAction.NAME, window.getTitle());
        }

        public void actionPerformed(ActionEvent e) {
            window.toFront();
        }
    }
}

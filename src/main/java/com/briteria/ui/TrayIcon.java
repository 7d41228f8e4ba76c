/*
 * Builds the application's system entry point: on Windows a tray icon with a popup menu, and on
 * Mac a popup menu for the dock, both offering a new post editor and the blog manager. Menu items
 * and the Windows double-click only queue calls to the shared window manager onto the Swing event
 * thread. On Windows the instance also listens to the shared new-post action so the tray's
 * new-post item follows that action's enabled state. Other platforms get neither menu.
 */
package com.briteria.ui;

import com.jeans.trayicon.TrayIconException;
import com.jeans.trayicon.TrayIconPopup;
import com.jeans.trayicon.TrayIconPopupSeparator;
import com.jeans.trayicon.TrayIconPopupSimpleItem;
import com.jeans.trayicon.WindowsTrayIcon;
import com.jgoodies.looks.LookUtils;
import com.briteria.Logger;
import com.briteria.BriteriaApp;

import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ResourceBundle;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

public class TrayIcon implements PropertyChangeListener {

    /**
     * Held as Object and cast to WindowsTrayIcon where used; it stays null off Windows and
     * whenever its creation fails.
     */
    private Object trayIcon;
    TrayIconPopupSimpleItem newPostItem;
    private NewPostEnabledAction newPostAction;
    private PopupMenu dockMenu;

    static {
        // Native tray support is set up once when the class loads, before the constructor creates
        // any WindowsTrayIcon.
        if (LookUtils.IS_OS_WINDOWS) WindowsTrayIcon.initTrayIcon("briteriaTray");
    }

    public TrayIcon() {
        ResourceBundle bundle = UIUtils.getStringsBundle();
        if (LookUtils.IS_OS_WINDOWS) {
            try {
                trayIcon = new WindowsTrayIcon(UIUtils.getIcon("briteria").getImage(), 16, 16);
            } catch (TrayIconException e) {
                Logger.error("Error creating tray icon: " + e.getMessage());
                // On either failure the constructor stops here, so no menu is built and no
                // enabled-state listener is registered.
                return;
            } catch (InterruptedException e) {
                Logger.error("Error creating tray icon: " + e.getMessage());
                return;
            }
            // Registering the listener and then copying the action's current state into the item
            // keeps the item in step from the start and after later changes.
            newPostAction = NewPostEnabledAction.getInstance();
            newPostAction.addPropertyChangeListener(this);
            ((WindowsTrayIcon) trayIcon).setToolTipText(bundle.getString("tray_tooltip"));
            TrayIconPopup popup = new TrayIconPopup();
            newPostItem = new TrayIconPopupSimpleItem(bundle.getString("tray_new_post"));
            newPostItem.setDefault(true);
            newPostItem.addActionListener(new NewPostListener());
            newPostItem.setEnabled(newPostAction.isEnabled());
            popup.addMenuItem(newPostItem);
            TrayIconPopupSimpleItem item = new TrayIconPopupSimpleItem(bundle.getString("tray_blog_manager"));
            item.addActionListener(new ShowBlogManagerListener());
            popup.addMenuItem(item);
            TrayIconPopupSeparator popupSeparator = new TrayIconPopupSeparator();
            popup.addMenuItem(popupSeparator);
            TrayIconPopupSimpleItem dropPadItem = new TrayIconPopupSimpleItem(bundle.getString("tray_drop_pad"));
            popup.addMenuItem(dropPadItem);
            dropPadItem.addActionListener(new ToggleDropPadListener());
            popup.addMenuItem(new TrayIconPopupSeparator());
            TrayIconPopupSimpleItem exit = new TrayIconPopupSimpleItem(bundle.getString("tray_exit"));
            exit.addActionListener(new ExitListener());
            popup.addMenuItem(exit);
            ((WindowsTrayIcon) trayIcon).setPopup(popup);
            ((WindowsTrayIcon) trayIcon).setVisible(true);
            ((WindowsTrayIcon) trayIcon).addMouseListener(new DblClickMouseListener());
        } else if (LookUtils.IS_OS_MAC) {
            // An AWT PopupMenu needs a parent component, so a packed but hidden frame is created
            // only to own it; the menu is handed out through getPopupMenu.
            JFrame f = new JFrame();
            dockMenu = new PopupMenu();
            f.pack();
            f.setVisible(false);
            MenuItem item = new MenuItem(bundle.getString("tray_new_post"));
            item.addActionListener(new NewPostListener());
            dockMenu.add(item);
            item = new MenuItem(bundle.getString("tray_blog_manager"));
            item.addActionListener(new ShowBlogManagerListener());
            dockMenu.add(item);
            f.add(dockMenu);
        }
    }

    /**
     * Registered only on the Windows path, after the tray menu is built, so newPostItem is set
     * whenever this runs; other properties of the action are ignored.
     */
    public void propertyChange(PropertyChangeEvent evt) {
        if (evt.getPropertyName().equals("enabled")) {
            newPostItem.setEnabled((Boolean) evt.getNewValue());
        }
    }

    /**
     * Returns the dock menu built on Mac, or null on every other platform.
     */
    public PopupMenu getPopupMenu() {
        return dockMenu;
    }

    /**
     * Each listener below does no work itself and queues its window-manager call with invokeLater,
     * so the call runs on the Swing event dispatch thread rather than on the thread that delivered
     * the tray or menu event.
     */
    private class NewPostListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            SwingUtilities.invokeLater(new Runnable() {

                public void run() {
                    BriteriaApp.wm.openPostEditor();
                }
            });
        }
    }

    private class ShowBlogManagerListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            SwingUtilities.invokeLater(new Runnable() {

                public void run() {
                    BriteriaApp.wm.openBlogManager();
                }
            });
        }
    }

    private class ToggleDropPadListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            SwingUtilities.invokeLater(new Runnable() {

                public void run() {
                    BriteriaApp.wm.toggleDropPad();
                }
            });
        }
    }

    private class ExitListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            SwingUtilities.invokeLater(new Runnable() {

                public void run() {
                    // Passes a null event to the shared exit action.
                    ExitAction.getInstance().actionPerformed(null);
                }
            });
        }
    }

    private class DblClickMouseListener extends MouseAdapter {
        /**
         * Opens a new editor only on a press with the first mouse button whose event carries a
         * click count of 2; single presses and other buttons do nothing.
         */
        public void mousePressed(MouseEvent e) {
            if (((e.getModifiers() & InputEvent.BUTTON1_MASK) != 0) && e.getClickCount() == 2) {
                SwingUtilities.invokeLater(new Runnable() {

                    public void run() {
                        BriteriaApp.wm.openPostEditor();
                    }
                });
            }
        }
    }
}

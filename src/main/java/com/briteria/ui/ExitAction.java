/*
 * Provides the application's single exit action, created on first request, whose label depends on
 * the platform. When triggered, it asks each open post editor to close and stops if any refuses;
 * otherwise it stores the drop pad position, removes the Windows tray icon and ends the
 * application.
 */
package com.briteria.ui;

import com.jeans.trayicon.WindowsTrayIcon;
import com.jgoodies.looks.LookUtils;
import com.briteria.BriteriaApp;
import com.briteria.data.Preferences;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.Iterator;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;

public class ExitAction extends AbstractAction {

    private static ExitAction instance = null;

    private ExitAction() {
        // set up the action properties
        ResourceBundle strings = UIUtils.getStringsBundle();
        // On Mac the action is labelled "quit" and gets no mnemonic key.
        if (LookUtils.IS_OS_MAC) {
            putValue(AbstractAction.NAME, strings.getString("quit"));
        } else {
            putValue(AbstractAction.NAME, strings.getString("exit"));
            putValue(AbstractAction.MNEMONIC_KEY, KeyEvent.VK_X);
        }
        putValue(AbstractAction.SHORT_DESCRIPTION,
                strings.getString("exit_description"));
        putValue(AbstractAction.LONG_DESCRIPTION,
                strings.getString("exit_description"));
    }

    public static ExitAction getInstance() {
        // Later calls return the same instance made on the first call.
        if (instance == null)
            instance = new ExitAction();

        return instance;
    }

    public void actionPerformed(ActionEvent ae) {
        // first, close all posteditors
        Iterator it = BriteriaApp.wm.getOpenWindows().iterator();
        while (it.hasNext()) {
            Object o = it.next();
            if (o instanceof PostEditor) {
                PostEditor pe = (PostEditor) o;
                // One refusal cancels the whole exit, so nothing is saved and later windows are
                // not asked.
                if (!pe.closeEditor()) {
                    // pe won't close
                    return;
                }
            }
        }

        // save dropPad position
        DropPad pad = BriteriaApp.wm.getDropPad();
        // With no drop pad open, its last saved position is kept.
        if (pad != null) {
            BriteriaApp.preferences.setPreference(Preferences.DROP_PAD_POSITION,
                    pad.getLocation());
        }

        // Dispose of tray icon if appropriate
        if (LookUtils.IS_OS_WINDOWS) {
            WindowsTrayIcon.cleanUp();
        }

        BriteriaApp.exit();
    }
} //(outer)class ExitAction

/*
 * Makes an action's context follow the keyboard focus. Each instance registers a focus-owner
 * listener with the current KeyboardFocusManager, and subclasses receive each new JComponent owner
 * through setContext.
 */
package com.briteria.ui.actions;

import com.briteria.ui.WeakPropertyChangeListener;

import java.awt.KeyboardFocusManager;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JRootPane;

/**
 * Context sensitive action whose context follows the keyboard focus owner.
 *
 */
public abstract class GloballyContextSensitiveAction extends ContextSensitiveAction
{
    private PropertyChangeListener focusOwnerListener = new PropertyChangeListener()
    {
        public void propertyChange(PropertyChangeEvent evt)
        {
            if ("focusOwner".equals(evt.getPropertyName()))
            {
                if ((evt.getNewValue() instanceof JComponent))
                {
                    JComponent target = (JComponent) evt.getNewValue();

                    // Menu items and root panes are skipped, so choosing the action from a menu
                    // leaves the previous component as its context; owners that are not
                    // JComponents are ignored as well.
                    if (!(target instanceof JMenuItem) && !(target instanceof JRootPane))
                    {
                        setContext(target);
                    }
                }
            }
        }
    };

    public GloballyContextSensitiveAction()
    {
        KeyboardFocusManager keyboardFocusManager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
        // The focus manager receives only the wrapper; the field keeps the real listener
        // referenced for as long as the action exists.
        keyboardFocusManager.addPropertyChangeListener(new WeakPropertyChangeListener(focusOwnerListener, keyboardFocusManager));
    }
}

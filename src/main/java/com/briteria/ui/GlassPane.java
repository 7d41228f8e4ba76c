package com.briteria.ui;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;

import javax.swing.JComponent;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;

public class GlassPane extends JComponent implements AWTEventListener {

    private Window theWindow;
    private Component activeComponent;

    protected GlassPane(Component source) {
        // The empty listeners make the pane take mouse and key events, so they do not reach the
        // components under it.
        this.addMouseListener(new MouseAdapter() {
        });
        this.addKeyListener(new KeyAdapter() {
        });

        setActiveComponent(source);
    }

    /**
     * Consumes every key event whose source sits in theWindow while this listener is registered;
     * key events from other windows pass through.
     */
    public void eventDispatched(AWTEvent event) {
        boolean isKeyEventOnWindow = false;
        Object source = event.getSource();
        boolean srcIsComponent = (event.getSource() instanceof Component);

        if (srcIsComponent) {
            if (event instanceof KeyEvent) {
                Window w = SwingUtilities.windowForComponent((Component) source);
                if (w == theWindow) {
                    isKeyEventOnWindow = true;
                }
            } //if: KeyEvent

            // The cast cannot fail because the flag is set only for a KeyEvent.
            if (isKeyEventOnWindow)
                ((KeyEvent) event).consume();
        } //if: isComponent
    } // eventDispatched

    /**
     * Climbs the parents to the nearest root pane container and returns its GlassPane. A new one
     * is created only when createIfMissing is set. Returns null when there is no container.
     */
    public static synchronized GlassPane mount(Component source, boolean createIfMissing) {
        RootPaneContainer rootPaneContainer = null;
        Component root = source;
        while (root.getParent() != null && !(root instanceof RootPaneContainer)) {
            root = root.getParent();
        }

        if (root instanceof RootPaneContainer) {
            rootPaneContainer = (RootPaneContainer) root;
        }

        // we've come to the top of the hierarchy and the component has no root pane
        if (rootPaneContainer == null)
            return null;

        // check if there is a GlassPane on this container
        if (rootPaneContainer.getGlassPane() != null
                && rootPaneContainer.getGlassPane() instanceof GlassPane) {
            return (GlassPane) rootPaneContainer.getGlassPane();
        }

        // there is no GlassPane on this root pane so create
        if (createIfMissing) {
            GlassPane glassPane = new GlassPane(source);
            rootPaneContainer.setGlassPane(glassPane);
            return glassPane;
        } else {
            // indicate that there is no glass pane
            return null;
        }
    }

    private void setActiveComponent(Component source) {
        activeComponent = source;
    }

    /**
     * Showing puts up the wait cursor, blocks key input to theWindow and remembers the focus
     * owner. Hiding undoes all three.
     */
    public void setVisible(boolean flag) {
        // remember this is the Component we passed to the constructor
        // that component should be a JFrame so we see if we can find the theWindow
        // that this component is attached to
        if (flag) {
            if (theWindow == null) {
                // theWindow is looked up once, on the first show. If the source has no window, the
                // source itself is used when it is one.
                theWindow = SwingUtilities.windowForComponent(activeComponent);
                if (theWindow == null) {
                    // check if source is a window
                    if (activeComponent instanceof Window)
                        theWindow = (Window) activeComponent;
                }
            }

            //add a hourglass cursor for the main window of the app
            getTopLevelAncestor().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

            //store the active component (which is probably the HTMLEditor)
            activeComponent = theWindow.getFocusOwner();

            // The key listener is added here and removed on hide, so input is blocked only while
            // the pane is shown.
            Toolkit.getDefaultToolkit().addAWTEventListener(this, AWTEvent.KEY_EVENT_MASK);
            this.requestFocus();
            super.setVisible(flag);
        } else {
            //remove this as listener for key events
            Toolkit.getDefaultToolkit().removeAWTEventListener(this);
            super.setVisible(flag);

            //reset the cursors to the system default
            if (getTopLevelAncestor() != null)
                getTopLevelAncestor().setCursor(null);

            //give the focus back to the component that had it
            if (activeComponent != null)
                activeComponent.requestFocusInWindow();
        }
    } // setVisible
} // class

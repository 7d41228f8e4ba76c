/*
 * Tracks the application's top-level windows: any number of post editors, at most one blog
 * manager, one drop pad and one hidden helper frame. It registers itself as window listener on
 * every editor and blog manager it creates, so windowClosed can drop references once those windows
 * are disposed, and a closed blog manager is rebuilt on the next open. Lazily created Swing
 * actions expose the same operations to menus and toolbars, and the toggle actions are told after
 * each change so their labels read show or hide. The drop pad's visibility is also written to the
 * preferences.
 */
package com.briteria.ui;

import com.jgoodies.looks.LookUtils;
import com.briteria.Logger;
import com.briteria.BriteriaApp;
import com.briteria.data.Blog;
import com.briteria.data.BlogPost;
import com.briteria.data.Preferences;
import com.briteria.util.Win32Utils;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.JFrame;

public class WindowManager extends WindowAdapter {

    /**
     * Open post editors; they are added while holding the vector's own lock and removed again in
     * windowClosed.
     */
    private Vector openEditors;

    /**
     * Null until first opened and again after the window closes; openBlogManager and windowClosed
     * change it under this object's lock.
     */
    private BlogManager blogManager;

    private DropPad dropPad;

    private OpenBlogManagerAction openBlogManagerAction;
    private CloseBlogManagerAction closeBlogManagerAction;
    private JFrame dummy;
    private ToggleBlogManagerAction toggleBlogManagerAction;
    private ToggleDropPadAction toggleDropPadAction;

    public WindowManager() {
        openEditors = new Vector(2);
    }

    /**
     * Creates the blog manager on first use or shows the existing one and brings it to front, then
     * sets the toggle action's label from the window's actual visibility.
     */
    public void openBlogManager() {
        synchronized (this) {
            if (blogManager == null) {
                // create new Blog Manager
                Logger.debug("Creating a new Blog Manager");
                blogManager = new BlogManager();
                // This registration is what lets windowClosed clear the field once the window is
                // disposed.
                blogManager.addWindowListener(this);
                blogManager.setVisible(true);
            } else {
                Logger.debug("Displaying existing Blog Manager");
                blogManager.setVisible(true);
                blogManager.toFront();
            }
            getToggleBlogManagerAction().setBlogManagerVisible(blogManager.isVisible());
        }
    }

    /**
     * This and the next two overloads always create a fresh editor, even when similar editors are
     * already open.
     */
    public void openPostEditor() {
        synchronized (openEditors) {
            // create new Post Editor
            Logger.debug("Adding new editor to open editors list");
            PostEditor editor = new PostEditor();
            openEditors.add(editor);
            editor.addWindowListener(this);
            editor.setVisible(true);
        }
    }

    public void openPostEditor(List attachments) {
        synchronized (openEditors) {
            // create new Post Editor
            Logger.debug("Adding new editor to open editors list");
            PostEditor editor = new PostEditor(attachments);
            openEditors.add(editor);
            editor.addWindowListener(this);
            editor.setVisible(true);
        }

    }

    public void openPostEditor(Blog blog) {
        synchronized (openEditors) {
            // create new Post Editor
            Logger.debug("Adding new editor to open editors list");
            PostEditor editor = new PostEditor(blog);
            openEditors.add(editor);
            editor.addWindowListener(this);
            editor.setVisible(true);
        }

    }

    /**
     * Reuses an open editor whose post equals the given one, showing it and bringing it to front;
     * only when none matches is a new editor created and tracked.
     */
    public void openPostEditor(BlogPost blogPost) {
        synchronized (openEditors) {
            PostEditor editor = null;
            for (Iterator i = openEditors.iterator(); i.hasNext();) {
                PostEditor e = (PostEditor) i.next();
                if (e.getPost().equals(blogPost)) {
                    editor = e;
                    break;
                }
            }
            if (editor == null) {
                // create new Post Editor
                Logger.debug("Adding new editor to open editors list");
                editor = new PostEditor(blogPost);
                openEditors.add(editor);
                editor.addWindowListener(this);
                editor.setVisible(true);
            } else {
                editor.setVisible(true);
                editor.toFront();
            }
        }
    }

    /**
     * Static and independent of any manager state; the dialog is centred before it is shown.
     */
    public static void openAboutDialog() {
        AboutDialog aboutDialog = new AboutDialog();
        UIUtils.centerWindow(aboutDialog);
        aboutDialog.setVisible(true);
    }

    /**
     * Hiding disposes the window rather than only making it invisible, so windowClosed later
     * clears the field and the next open builds a new blog manager.
     */
    public void toggleBlogManager() {
        if (blogManager != null && blogManager.isVisible()) {
            blogManager.dispose();
            getToggleBlogManagerAction().setBlogManagerVisible(false);
        } else {
            openBlogManager();
        }
    }

    /**
     * Creates and shows, at most once, an undecorated 1x1 frame at (-1, -1), given the toolbar
     * style on Windows; later calls do nothing.
     */
    public void openDummyWindow() {
        if (dummy == null) {
            dummy = new JFrame();
            dummy.setUndecorated(true);
            dummy.setSize(1,1);
            dummy.setLocation(-1, -1);
            dummy.setVisible(true);
            setToolbarStyle(dummy);
        }
    }

    /**
     * Builds the drop pad on first use, then flips its visibility; when showing, the toolbar style
     * and the on-top preference are applied after setVisible. In both cases the toggle label and
     * the stored visibility preference are taken from the pad's actual state afterwards.
     */
    public void toggleDropPad() {
        if (dropPad == null) {
            dropPad = new DropPad("/images/droppad.png");
            dropPad.setSnapToEdges(true);
        }
        if (dropPad.isVisible()) {
            dropPad.setVisible(false);
        } else {
            dropPad.setVisible(true);
            setToolbarStyle(dropPad);
            dropPad.setOnTop(BriteriaApp.preferences.getBoolean(Preferences.DROP_PAD_ONTOP));
        }
        getToggleDropPadAction().setDropPadVisible(dropPad.isVisible());
        BriteriaApp.preferences.setPreference(Preferences.DROP_PAD_VISIBLE, Boolean.valueOf(dropPad.isVisible()));
    }

    /**
     * Does nothing outside Windows.
     */
    private void setToolbarStyle(JFrame frame) {
        if (LookUtils.IS_OS_WINDOWS) Win32Utils.setToolbarStyle(frame);
    }

    /**
     * Returns a new list that callers may change without touching openEditors: the open editors
     * first, then the blog manager if one exists; the drop pad and helper frame are not included.
     */
    public List getOpenWindows() {
        List windows = new Vector(openEditors);
        if (blogManager != null) {
            windows.add(blogManager);
        }
        return windows;
    }

    /**
     * Returns the Blog Manager instance if one exists, null otherwise.
     *
     * @return Blog Manager instance if it exists, null otherwise
     * @see #openBlogManager
     */
    public BlogManager getBlogManager() {
        return blogManager;
    }

    public DropPad getDropPad() {
        return dropPad;
    }

    /**
     * Runs when a window this manager listens to is disposed. A closed blog manager is forgotten,
     * so the next open creates a new one, and its toggle label returns to show; a closed editor is
     * taken off the list; other windows are ignored.
     */
    public void windowClosed(WindowEvent e) {
        Window w = e.getWindow();
        synchronized (this) {
            // check if Blog Manager has been closed
            if (w == this.blogManager) {
                this.blogManager = null;
                getToggleBlogManagerAction().setBlogManagerVisible(false);
            } else if (openEditors.contains(w)) {
                // remove Post Editor from open editors list
                openEditors.remove(w);
            }
        }
    }

    /**
     * Each of these getters creates its action on the first call and returns that same instance
     * afterwards; none of them is synchronized.
     */
    public OpenBlogManagerAction getOpenBlogManagerAction() {
        if (openBlogManagerAction == null) {
            openBlogManagerAction = new OpenBlogManagerAction();
        }
        return openBlogManagerAction;
    }

    public CloseBlogManagerAction getCloseBlogManagerAction() {
        if (closeBlogManagerAction == null) {
            closeBlogManagerAction = new CloseBlogManagerAction();
        }
        return closeBlogManagerAction;
    }

    public ToggleBlogManagerAction getToggleBlogManagerAction() {
        if (toggleBlogManagerAction == null) {
            toggleBlogManagerAction = new ToggleBlogManagerAction();
        }
        return toggleBlogManagerAction;
    }

    public ToggleDropPadAction getToggleDropPadAction() {
        if (toggleDropPadAction == null) {
            toggleDropPadAction = new ToggleDropPadAction();
        }
        return toggleDropPadAction;
    }

    public class ToggleBlogManagerAction extends AbstractActionX {

        public ToggleBlogManagerAction() {
            super();
            // Starts with the show label; setBlogManagerVisible switches it between show and hide
            // after every open, close or toggle.
            putValue(AbstractAction.NAME, UIUtils.getStringsBundle().getString("blog_manager_show"));
            putValue(AbstractAction.SHORT_DESCRIPTION, UIUtils.getStringsBundle().getString("toggle_blog_manager_description"));
        }

        public void setBlogManagerVisible(boolean visible) {
            if (visible) {
                putValue(AbstractAction.NAME, UIUtils.getStringsBundle().getString("blog_manager_hide"));
            } else {
                putValue(AbstractAction.NAME, UIUtils.getStringsBundle().getString("blog_manager_show"));
            }
        }

        public void actionPerformed(ActionEvent e) {
            toggleBlogManager();
        }
    }

    /**
     * Same label switching as the blog manager toggle, driven by toggleDropPad, but with no
     * description text.
     */
    public class ToggleDropPadAction extends AbstractActionX {

        public ToggleDropPadAction() {
            super();
            putValue(AbstractAction.NAME, UIUtils.getStringsBundle().getString("droppad_show"));
        }

        public void setDropPadVisible(boolean visible) {
            if (visible) {
                putValue(AbstractAction.NAME, UIUtils.getStringsBundle().getString("droppad_hide"));
            } else {
                putValue(AbstractAction.NAME, UIUtils.getStringsBundle().getString("droppad_show"));
            }
        }

        public void actionPerformed(ActionEvent e) {
            toggleDropPad();
        }
    }

    public class OpenBlogManagerAction extends AbstractActionX {

        public OpenBlogManagerAction() {
            super();
            putValue(AbstractAction.NAME, UIUtils.getStringsBundle().getString("display_blog_manager"));
            putValue(AbstractAction.SHORT_DESCRIPTION, UIUtils.getStringsBundle().getString("display_blog_manager_description"));
            putValue(AbstractActionX.LARGE_ICON, UIUtils.getIcon("manager_large"));
            putValue(AbstractActionX.LARGE_ICON_HOT, UIUtils.getIcon("managerhot_large"));
        }

        public void actionPerformed(ActionEvent e) {
            openBlogManager();
        }
    }

    /**
     * A plain AbstractAction, unlike the others. Disposing the window lets windowClosed clear the
     * reference and reset the toggle label; with no blog manager it does nothing.
     */
    public class CloseBlogManagerAction extends AbstractAction {

        public CloseBlogManagerAction() {
            super();
            putValue(AbstractAction.NAME, UIUtils.getStringsBundle().getString("close_blog_manager"));
            putValue(AbstractAction.SHORT_DESCRIPTION, UIUtils.getStringsBundle().getString("close_blog_manager_description"));
        }

        public void actionPerformed(ActionEvent e) {
            if (blogManager != null) {
                blogManager.dispose();
            }
        }
    }

    /**
     * getInstance lazily creates one shared action, though the public constructor still allows
     * separate instances.
     */
    public static class OpenAboutDialogAction extends AbstractActionX {

        private static OpenAboutDialogAction instance;

        public OpenAboutDialogAction() {
            super();
            putValue(AbstractAction.NAME, UIUtils.getStringsBundle().getString("about_title"));
        }

        public void actionPerformed(ActionEvent e) {
            WindowManager.openAboutDialog();
        }

        public static OpenAboutDialogAction getInstance() {
            if (instance == null) {
                instance = new OpenAboutDialogAction();
            }
            return instance;
        }
    }

}

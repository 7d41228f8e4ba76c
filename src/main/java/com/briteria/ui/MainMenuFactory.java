package com.briteria.ui;

import com.jgoodies.looks.LookUtils;
import com.briteria.BriteriaApp;
import com.briteria.ui.actions.CopyAction;
import com.briteria.ui.actions.CutAction;
import com.briteria.ui.actions.HelpAction;
import com.briteria.ui.actions.PasteAction;
import com.briteria.ui.actions.SelectAllAction;
import com.briteria.ui.actions.UndoAction;
import com.realobjects.eop.bean.EditorBean;

import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.ResourceBundle;

import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

/**
 * Has only static members; callers use the factory methods directly and never need an instance.
 */
public class MainMenuFactory {
    /**
     * Loaded once when the class initializes and shared by all three methods.
     * ResourceBundle.getString throws MissingResourceException for an absent key, so every label
     * key used below must exist in this bundle, or building a bar fails partway through.
     */
    private static ResourceBundle stringBundle = UIUtils.getStringsBundle();

    /**
     * Builds the bar for one post editor. File items come from pe's own actions, formatting items
     * each wrap a new EditorAction on wtve with a command name, and Edit items bind the shared
     * clipboard and undo singletons. Both arguments are dereferenced, so neither may be null, and
     * BriteriaApp.wm must already be set.
     */
    public static JMenuBar createEditorMenuBar(PostEditor pe, EditorBean wtve) {
        // Platform menu shortcut modifier (Ctrl on Windows, Command on Mac). Every accelerator
        // below is built from it, alone or with Shift, so one layout gives native shortcuts on
        // each system.
        final int SHORTCUT_MASK = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();

        JMenuBar menuBar = new JMenuBar();

        JMenu menu = new JMenu(stringBundle.getString("file"));

        // A JMenuItem built from an Action takes its text, icon and enabled state from it and
        // keeps following later changes, so this entry enables and disables together with the
        // editor's new-post action.
        JMenuItem menuItem = new JMenuItem(pe.getNewPostAction());
        menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N, SHORTCUT_MASK));
        menu.add(menuItem);
        // Mac-only disabled text items that mirror the blog manager's live edit and delete post
        // entries. They carry no action or listener, so they could do nothing even if they were
        // enabled.
        if (LookUtils.IS_OS_MAC) {
            menuItem = new JMenuItem(stringBundle.getString("edit_post"));
            menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, SHORTCUT_MASK));
            menuItem.setEnabled(false);
            menu.add(menuItem);
            menuItem = new JMenuItem(stringBundle.getString("delete_blogpost"));
            menuItem.setEnabled(false);
            menu.add(menuItem);
        }

        menu.addSeparator();

        menuItem = new JMenuItem(pe.getSaveAndPostAction());
        menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_P, SHORTCUT_MASK));
        menu.add(menuItem);

        menuItem = new JMenuItem(pe.getSaveAction());
        menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, SHORTCUT_MASK));
        menu.add(menuItem);

        // pe.new creates a new inner-class action tied to this editor instance on every call,
        // unlike the getter-supplied actions above. Adding Shift keeps its S shortcut apart from
        // plain Save.
        menuItem = new JMenuItem(pe.new SaveAsXHTMLAction());
        menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, SHORTCUT_MASK | InputEvent.SHIFT_DOWN_MASK));
        menu.add(menuItem);

        menu.addSeparator();

        // BriteriaApp.wm is read statically here, so the window manager must exist before any
        // editor bar is built. This shared action gets no accelerator.
        menu.add(new JMenuItem(BriteriaApp.wm.getOpenBlogManagerAction()));

        if (LookUtils.IS_OS_MAC) {
            menuItem = new JMenuItem(stringBundle.getString("show_blog_props"));
            menuItem.setEnabled(false);
            menu.add(menuItem);
            menuItem = new JMenuItem(stringBundle.getString("add_blog"));
            menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N, SHORTCUT_MASK | InputEvent.SHIFT_DOWN_MASK));
            menuItem.setEnabled(false);
            menu.add(menuItem);
            menuItem = new JMenuItem(stringBundle.getString("delete_blog"));
            menuItem.setEnabled(false);
            menu.add(menuItem);
        }

        menu.addSeparator();

        // Like Save As, this is a new inner-class action bound to pe, so each editor's Close acts
        // on its own editor.
        menuItem = new JMenuItem(pe.new CloseEditorAction());
        menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_W, SHORTCUT_MASK));
        menu.add(menuItem);

        // Only Windows gets Exit. For example, on Linux both IS_OS_WINDOWS and IS_OS_MAC are
        // false, so this block and both Mac blocks are skipped and File ends with Close.
        if (LookUtils.IS_OS_WINDOWS) {
            menu.addSeparator();

            menuItem = new JMenuItem(ExitAction.getInstance());
            menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Q, SHORTCUT_MASK));
            menu.add(menuItem);
        }

        // Menus appear left to right in the order they are added, so this call makes File the
        // first menu.
        menuBar.add(menu);

        menu = new JMenu(stringBundle.getString("edit"));
        menu.setMnemonic(KeyEvent.VK_E);

        // getInstance returns one shared action, so its enabled state shows in every item bound to
        // it, including items in other open editors.
        menuItem = new JMenuItem(UndoAction.getInstance());
        menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Z, SHORTCUT_MASK));
        menu.add(menuItem);

        menu.addSeparator();

        menuItem = new JMenuItem(CutAction.getInstance());
        menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X, SHORTCUT_MASK));
        menu.add(menuItem);

        menuItem = new JMenuItem(CopyAction.getInstance());
        menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, SHORTCUT_MASK));
        menu.add(menuItem);

        menuItem = new JMenuItem(PasteAction.getInstance());
        menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V, SHORTCUT_MASK));
        menu.add(menuItem);

        menuItem = new JMenuItem(SelectAllAction.getInstance());
        menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_A, SHORTCUT_MASK));
        menu.add(menuItem);

        menu.addSeparator();

        // setText and setIcon after construction replace whatever name or icon the EditorAction
        // gave the item; the command string only selects the editor operation.
        menuItem = new JMenuItem(new EditorAction(wtve, "SPELLCHECK"));
        menuItem.setText(stringBundle.getString("check_spelling"));
        menuItem.setIcon(UIUtils.getIcon("autospell"));
        menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_K, SHORTCUT_MASK));

        menu.add(menuItem);

        // Preferences goes into Edit on every system except Mac, including systems that are
        // neither Mac nor Windows.
        if (!LookUtils.IS_OS_MAC) {
            menu.addSeparator();

            menu.add(new JMenuItem(PreferencesDialog.ShowPreferencesAction.getInstance()));
        }

        menuBar.add(menu);

        menu = new JMenu(stringBundle.getString("format"));
        menu.setMnemonic(KeyEvent.VK_O);

        // Each formatting item wraps its own new EditorAction on wtve, so no action object is
        // shared between items or between editors.
        menuItem = new JMenuItem(new EditorAction(wtve, "LINK"));
        menuItem.setText(stringBundle.getString("insert_link"));
        menuItem.setIcon(UIUtils.getIcon("link_small"));
        menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_L, SHORTCUT_MASK | InputEvent.SHIFT_DOWN_MASK));
        menu.add(menuItem);

        menuItem = new JMenuItem(new EditorAction(wtve, "IMAGE"));
        menuItem.setText(stringBundle.getString("insert_image"));
        menuItem.setIcon(UIUtils.getIcon("image_small"));
        menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_I, SHORTCUT_MASK | InputEvent.SHIFT_DOWN_MASK));
        menu.add(menuItem);

        // InsertHTMLAction is nested in the dialog class and takes the bean directly. It gets a
        // label here but no icon.
        menuItem = new JMenuItem(new InsertHTMLDialog.InsertHTMLAction(wtve));
        menuItem.setText(stringBundle.getString("insert_html"));
        menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_H, SHORTCUT_MASK | InputEvent.SHIFT_DOWN_MASK));
        menu.add(menuItem);

        menu.addSeparator();

        menuItem = new JMenuItem(new EditorAction(wtve, "BOLD"));
        menuItem.setText(stringBundle.getString("bold"));
        menuItem.setIcon(UIUtils.getIcon("bold"));
        menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_B, SHORTCUT_MASK));
        menu.add(menuItem);

        menuItem = new JMenuItem(new EditorAction(wtve, "UNDERLINE"));
        menuItem.setText(stringBundle.getString("underline"));
        menuItem.setIcon(UIUtils.getIcon("underline"));
        menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_U, SHORTCUT_MASK));
        menu.add(menuItem);

        menuItem = new JMenuItem(new EditorAction(wtve, "STRIKETHROUGH"));
        menuItem.setText(stringBundle.getString("strikeout"));
        menuItem.setIcon(UIUtils.getIcon("strikeout"));
        // Shift keeps Strikethrough's X shortcut apart from Cut's plain X in the Edit menu.
        menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X, SHORTCUT_MASK | InputEvent.SHIFT_DOWN_MASK));
        menu.add(menuItem);

        menuItem = new JMenuItem(new EditorAction(wtve, "ITALIC"));
        menuItem.setText(stringBundle.getString("italic"));
        menuItem.setIcon(UIUtils.getIcon("italic"));
        menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_I, SHORTCUT_MASK));
        menu.add(menuItem);

        // Uses the same INCINDENT command as the Indent item further down, but is labelled as
        // blockquote; each item still gets a separate EditorAction.
        menuItem = new JMenuItem(new EditorAction(wtve, "INCINDENT"));        
        menuItem.setText(stringBundle.getString("blockquote"));
        menuItem.setIcon(UIUtils.getIcon("blockquote"));
        menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_T, SHORTCUT_MASK));
        menu.add(menuItem);

        menu.addSeparator();

        menuItem = new JMenuItem(new EditorAction(wtve, "ALIGNLEFT"));
        menuItem.setText(stringBundle.getString("align_left"));
        menuItem.setIcon(UIUtils.getIcon("align_left"));
        menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_L, SHORTCUT_MASK | InputEvent.SHIFT_DOWN_MASK));
        menu.add(menuItem);

        menuItem = new JMenuItem(new EditorAction(wtve, "ALIGNCENTER"));
        menuItem.setText(stringBundle.getString("align_center"));
        menuItem.setIcon(UIUtils.getIcon("align_center"));
        menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_E, SHORTCUT_MASK | InputEvent.SHIFT_DOWN_MASK));
        menu.add(menuItem);

        menuItem = new JMenuItem(new EditorAction(wtve, "ALIGNRIGHT"));
        menuItem.setText(stringBundle.getString("align_right"));
        menuItem.setIcon(UIUtils.getIcon("align_right"));
        menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_R, SHORTCUT_MASK | InputEvent.SHIFT_DOWN_MASK));
        menu.add(menuItem);

        menuItem = new JMenuItem(new EditorAction(wtve, "ALIGNJUSTIFY"));
        menuItem.setText(stringBundle.getString("align_justify"));
        menuItem.setIcon(UIUtils.getIcon("align_justify"));
        menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_J, SHORTCUT_MASK | InputEvent.SHIFT_DOWN_MASK));
        menu.add(menuItem);

        menu.addSeparator();

        menuItem = new JMenuItem(new EditorAction(wtve, "INCINDENT"));
        menuItem.setText(stringBundle.getString("indent"));
        menuItem.setIcon(UIUtils.getIcon("indent"));
        menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_I, SHORTCUT_MASK));
        menu.add(menuItem);

        menuItem = new JMenuItem(new EditorAction(wtve, "DECINDENT"));
        menuItem.setText(stringBundle.getString("unindent"));
        menuItem.setIcon(UIUtils.getIcon("unindent"));
        menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_M, SHORTCUT_MASK | InputEvent.SHIFT_DOWN_MASK));
        menu.add(menuItem);

        menu.addSeparator();

        // Clean formatting has neither an icon nor an accelerator.
        menuItem = new JMenuItem(new EditorAction(wtve, "CLEAN"));
        menuItem.setText(stringBundle.getString("clean_formatting"));
        menu.add(menuItem);

        menuBar.add(menu);

        // WindowMenu takes its label from a fresh getStringsBundle call rather than the cached
        // field. It is Windows-only, so on other systems Help comes straight after Format.
        if (LookUtils.IS_OS_WINDOWS) {
            menu = new WindowMenu(UIUtils.getStringsBundle().getString("window"));
            menu.setMnemonic(KeyEvent.VK_W);

            menuBar.add(menu);
        }

        menu = new JMenu(stringBundle.getString("help"));
        menu.setMnemonic(KeyEvent.VK_H);

        // HelpAction is built anew for each bar instead of coming from a singleton.
        menu.add(new JMenuItem(new HelpAction()));

        // Check for updates is a disabled text-only item in this bar.
        menuItem = new JMenuItem(stringBundle.getString("check_update"));
        menuItem.setEnabled(false);
        menu.add(menuItem);

        // About is added only on Windows, after a separator.
        if (LookUtils.IS_OS_WINDOWS) {
            menu.addSeparator();
            menu.add(new JMenuItem(WindowManager.OpenAboutDialogAction.getInstance()));
        }

        menuBar.add(menu);

        return menuBar;
    }

    /**
     * Builds the blog manager bar. File items are live actions of bm, while the Edit menu, and the
     * Format menu on Mac, show editor commands as inert disabled items. bm must not be null, and
     * BriteriaApp.wm and the object returned by getCollectedItems must be available when this
     * runs.
     */
    public static JMenuBar createBlogManagerMenuBar(BlogManager bm) {
        final int SHORTCUT_MASK = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();

        JMenuBar menuBar = new JMenuBar();

        JMenu menu = new JMenu(stringBundle.getString("file"));
        // Unlike the editor bar, File here gets F as its mnemonic.
        menu.setMnemonic(KeyEvent.VK_F);

        JMenuItem menuItem = new JMenuItem(bm.getNewPostAction());
        menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N, SHORTCUT_MASK));
        menu.add(menuItem);

        // The Post Items action comes from the application-wide collected items object and has no
        // accelerator.
        menu.add(new JMenuItem(BriteriaApp.getCollectedItems().getPostItemsAction()));

        menuItem = new JMenuItem(bm.getEditPostAction());
        menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, SHORTCUT_MASK));
        menu.add(menuItem);

        menu.add(new JMenuItem(bm.getDeletePostAction()));

        menu.addSeparator();

        if (LookUtils.IS_OS_MAC) {
            menuItem = new JMenuItem(stringBundle.getString("publish_post"));
            menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_P, SHORTCUT_MASK));
            menuItem.setEnabled(false);
            menu.add(menuItem);
            menuItem = new JMenuItem(stringBundle.getString("save_post"));
            menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, SHORTCUT_MASK));
            menuItem.setEnabled(false);
            menu.add(menuItem);
            menuItem = new JMenuItem(stringBundle.getString("save_as_xhtml"));
            menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, SHORTCUT_MASK | InputEvent.SHIFT_DOWN_MASK));
            menuItem.setEnabled(false);
            menu.add(menuItem);

            menu.addSeparator();
        }

        // The item is built from the shared open-blog-manager action and then disabled. It still
        // listens to that action, so if the action's enabled property changes later, Swing copies
        // the change onto this item.
        menuItem = new JMenuItem(BriteriaApp.wm.getOpenBlogManagerAction());
        menuItem.setEnabled(false);
        menu.add(menuItem);

        menu.add(new JMenuItem(bm.getShowBlogPropertiesAction()));

        menuItem = new JMenuItem(bm.getAddBlogAction());
        // Shift separates Add Blog from New Post, which uses plain N.
        menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N, SHORTCUT_MASK|  InputEvent.SHIFT_DOWN_MASK));
        menu.add(menuItem);

        menu.add(new JMenuItem(bm.getDeleteBlogAction()));

        menu.addSeparator();

        // Uses the same W shortcut as Close in the editor bar.
        menuItem = new JMenuItem(BriteriaApp.wm.getCloseBlogManagerAction());
        menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_W, SHORTCUT_MASK));
        menu.add(menuItem);

        if (LookUtils.IS_OS_WINDOWS) {
            menu.addSeparator();

            menuItem = new JMenuItem(ExitAction.getInstance());
            menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Q, SHORTCUT_MASK));
            menu.add(menuItem);
        }

        menuBar.add(menu);

        menu = new JMenu(stringBundle.getString("edit"));
        menu.setMnemonic(KeyEvent.VK_E);

        // These Edit items only borrow the display name of the shared singleton actions through
        // getValue(Action.NAME) and are not bound to them. They stay disabled whatever state those
        // actions are in. The cast requires NAME to hold a String.
        menuItem = new JMenuItem();
        menuItem.setText((String) UndoAction.getInstance().getValue(Action.NAME));
        menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Z, SHORTCUT_MASK));
        menuItem.setEnabled(false);
        menu.add(menuItem);

        menu.addSeparator();

        menuItem = new JMenuItem();
        menuItem.setText((String) CutAction.getInstance().getValue(Action.NAME));
        menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X, SHORTCUT_MASK));
        menuItem.setEnabled(false);
        menu.add(menuItem);

        menuItem = new JMenuItem();
        menuItem.setText((String) CopyAction.getInstance().getValue(Action.NAME));
        menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, SHORTCUT_MASK));
        menuItem.setEnabled(false);
        menu.add(menuItem);

        menuItem = new JMenuItem();
        menuItem.setText((String) PasteAction.getInstance().getValue(Action.NAME));
        menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V, SHORTCUT_MASK));
        menuItem.setEnabled(false);
        menu.add(menuItem);

        menuItem = new JMenuItem();
        menuItem.setText((String) SelectAllAction.getInstance().getValue(Action.NAME));
        menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_A, SHORTCUT_MASK));
        menuItem.setEnabled(false);
        menu.add(menuItem);

        menu.addSeparator();

        menuItem = new JMenuItem();
        menuItem.setText(stringBundle.getString("check_spelling"));
        menuItem.setIcon(UIUtils.getIcon("autospell"));
        menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_K, SHORTCUT_MASK));
        menuItem.setEnabled(false);
        menu.add(menuItem);

        // Same rule as in the editor: Preferences is added to Edit everywhere except Mac.
        if (!LookUtils.IS_OS_MAC) {
            menu.addSeparator();

            menu.add(new JMenuItem(PreferencesDialog.ShowPreferencesAction.getInstance()));
        }

        menuBar.add(menu);

        // This bar has a Format menu only on Mac. On Windows and other systems, Edit is followed
        // directly by Window or Help.
        if (LookUtils.IS_OS_MAC) {
            menu = new JMenu(stringBundle.getString("format"));
            menu.setMnemonic(KeyEvent.VK_O);

            menuItem = new JMenuItem();
            menuItem.setText(stringBundle.getString("insert_link"));
            menuItem.setIcon(UIUtils.getIcon("link_small"));
            menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_L, SHORTCUT_MASK | InputEvent.SHIFT_DOWN_MASK));
            // setEnabled is called on the menu, not on the item, so the whole Format menu is
            // greyed out. The items keep their default enabled state, and repeating the call for
            // later items changes nothing further.
            menu.setEnabled(false);
            menu.add(menuItem);

            menuItem = new JMenuItem();
            menuItem.setText(stringBundle.getString("insert_image"));
            menuItem.setIcon(UIUtils.getIcon("image_small"));
            menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_I, SHORTCUT_MASK | InputEvent.SHIFT_DOWN_MASK));
            menu.setEnabled(false);
            menu.add(menuItem);

            menu.addSeparator();

            menuItem = new JMenuItem();
            menuItem.setText(stringBundle.getString("bold"));
            menuItem.setIcon(UIUtils.getIcon("bold"));
            menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_B, SHORTCUT_MASK));
            menu.setEnabled(false);
            menu.add(menuItem);

            menuItem = new JMenuItem();
            menuItem.setText(stringBundle.getString("underline"));
            menuItem.setIcon(UIUtils.getIcon("underline"));
            menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_U, SHORTCUT_MASK));
            menu.setEnabled(false);
            menu.add(menuItem);

            menuItem = new JMenuItem();
            menuItem.setText(stringBundle.getString("italic"));
            menuItem.setIcon(UIUtils.getIcon("italic"));
            menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_I, SHORTCUT_MASK));
            menu.setEnabled(false);
            menu.add(menuItem);

            menuItem = new JMenuItem();
            menuItem.setText(stringBundle.getString("blockquote"));
            menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_T, SHORTCUT_MASK));
            menu.setEnabled(false);
            menu.add(menuItem);

            menu.addSeparator();

            menuItem = new JMenuItem();
            menuItem.setText(stringBundle.getString("align_left"));
            menuItem.setIcon(UIUtils.getIcon("align_left"));
            menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_L, SHORTCUT_MASK | InputEvent.SHIFT_DOWN_MASK));
            menu.setEnabled(false);
            menu.add(menuItem);

            menuItem = new JMenuItem();
            menuItem.setText(stringBundle.getString("align_center"));
            menuItem.setIcon(UIUtils.getIcon("align_center"));
            menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_E, SHORTCUT_MASK | InputEvent.SHIFT_DOWN_MASK));
            menu.setEnabled(false);
            menu.add(menuItem);

            menuItem = new JMenuItem();
            menuItem.setText(stringBundle.getString("align_right"));
            menuItem.setIcon(UIUtils.getIcon("align_right"));
            menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_R, SHORTCUT_MASK | InputEvent.SHIFT_DOWN_MASK));
            menu.setEnabled(false);
            menu.add(menuItem);

            menuItem = new JMenuItem();
            menuItem.setText(stringBundle.getString("align_justify"));
            menuItem.setIcon(UIUtils.getIcon("align_justify"));
            menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_J, SHORTCUT_MASK | InputEvent.SHIFT_DOWN_MASK));
            menu.setEnabled(false);
            menu.add(menuItem);

            menu.addSeparator();

            menuItem = new JMenuItem();
            menuItem.setText(stringBundle.getString("indent"));
            menuItem.setIcon(UIUtils.getIcon("indent"));
            menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_I, SHORTCUT_MASK));
            menu.setEnabled(false);
            menu.add(menuItem);

            menuItem = new JMenuItem();
            menuItem.setText(stringBundle.getString("unindent"));
            menuItem.setIcon(UIUtils.getIcon("unindent"));
            menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_M, SHORTCUT_MASK | InputEvent.SHIFT_DOWN_MASK));
            menu.setEnabled(false);
            menu.add(menuItem);

            menu.addSeparator();

            menuItem = new JMenuItem();
            menuItem.setText(stringBundle.getString("clean_formatting"));
            menu.setEnabled(false);
            menu.add(menuItem);

            menuBar.add(menu);
        }

        // Windows-only Window menu, built the same way as in the editor bar.
        if (LookUtils.IS_OS_WINDOWS) {
            menu = new WindowMenu(UIUtils.getStringsBundle().getString("window"));
            menu.setMnemonic(KeyEvent.VK_W);

            menuBar.add(menu);
        }

        menu = new JMenu(stringBundle.getString("help"));
        menu.setMnemonic(KeyEvent.VK_H);

        // Help and the disabled update item match the editor bar; About follows only on Windows.
        menu.add(new JMenuItem(new HelpAction()));

        menuItem = new JMenuItem(stringBundle.getString("check_update"));
        menuItem.setEnabled(false);
        menu.add(menuItem);

        if (LookUtils.IS_OS_WINDOWS) {
            menu.addSeparator();
            menu.add(new JMenuItem(WindowManager.OpenAboutDialogAction.getInstance()));
        }

        menuBar.add(menu);

        return menuBar;
    }

    public static JMenuBar createDropPadMenuBar() {
        final int SHORTCUT_MASK = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();

        JMenuBar menuBar = new JMenuBar();

        JMenu menu = new JMenu(stringBundle.getString("file"));
        menu.setMnemonic(KeyEvent.VK_F);

        JMenuItem menuItem = new JMenuItem(stringBundle.getString("new_post"));
        menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N, SHORTCUT_MASK));
        menuItem.setEnabled(false);
        menu.add(menuItem);
        menuItem = new JMenuItem(stringBundle.getString("edit_post"));
        menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, SHORTCUT_MASK));
        menuItem.setEnabled(false);
        menu.add(menuItem);
        menuItem = new JMenuItem(stringBundle.getString("delete_blogpost"));
        menuItem.setEnabled(false);
        menu.add(menuItem);

        menu.addSeparator();

        menuItem = new JMenuItem(stringBundle.getString("publish_post"));
        menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_P, SHORTCUT_MASK));
        menuItem.setEnabled(false);
        menu.add(menuItem);

        menu.addSeparator();

        // This is the only entry in this File menu that stays enabled, bound to the shared
        // window-manager action.
        menu.add(new JMenuItem(BriteriaApp.wm.getOpenBlogManagerAction()));

        menuItem = new JMenuItem(stringBundle.getString("show_blog_props"));
        menuItem.setEnabled(false);
        menu.add(menuItem);
        menuItem = new JMenuItem(stringBundle.getString("add_blog"));
        menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N, SHORTCUT_MASK | InputEvent.SHIFT_DOWN_MASK));
        menuItem.setEnabled(false);
        menu.add(menuItem);
        menuItem = new JMenuItem(stringBundle.getString("delete_blog"));
        menuItem.setEnabled(false);
        menu.add(menuItem);

        menu.addSeparator();

        // Bound to the shared close action and then disabled. As with any item built from an
        // Action, a later change to that action's enabled property would be copied onto this item.
        menuItem = new JMenuItem(BriteriaApp.wm.getCloseBlogManagerAction());
        menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_W, SHORTCUT_MASK));
        menuItem.setEnabled(false);
        menu.add(menuItem);

        menuBar.add(menu);

        menu = new JMenu(stringBundle.getString("edit"));
        menu.setMnemonic(KeyEvent.VK_E);

        // As in the blog manager bar, only the singleton action's name is copied, so the item has
        // no link to the action's state.
        menuItem = new JMenuItem();
        menuItem.setText((String) UndoAction.getInstance().getValue(Action.NAME));
        menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Z, SHORTCUT_MASK));
        menuItem.setEnabled(false);
        menu.add(menuItem);

        menu.addSeparator();

        menuItem = new JMenuItem();
        menuItem.setText((String) CutAction.getInstance().getValue(Action.NAME));
        menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X, SHORTCUT_MASK));
        menuItem.setEnabled(false);
        menu.add(menuItem);

        menuItem = new JMenuItem();
        menuItem.setText((String) CopyAction.getInstance().getValue(Action.NAME));
        menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, SHORTCUT_MASK));
        menuItem.setEnabled(false);
        menu.add(menuItem);

        menuItem = new JMenuItem();
        menuItem.setText((String) PasteAction.getInstance().getValue(Action.NAME));
        menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V, SHORTCUT_MASK));
        menuItem.setEnabled(false);
        menu.add(menuItem);

        menuItem = new JMenuItem();
        menuItem.setText((String) SelectAllAction.getInstance().getValue(Action.NAME));
        menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_A, SHORTCUT_MASK));
        menuItem.setEnabled(false);
        menu.add(menuItem);

        menu.addSeparator();

        menuItem = new JMenuItem();
        menuItem.setText(stringBundle.getString("check_spelling"));
        menuItem.setIcon(UIUtils.getIcon("autospell"));
        menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_K, SHORTCUT_MASK));
        menuItem.setEnabled(false);
        menu.add(menuItem);

        menuBar.add(menu);

        // Unlike the blog manager bar, this Format menu is built on every system; it is disabled
        // as a whole by the setEnabled calls on the menu below.
        menu = new JMenu(stringBundle.getString("format"));
        menu.setMnemonic(KeyEvent.VK_O);

        menuItem = new JMenuItem();
        menuItem.setText(stringBundle.getString("insert_link"));
        menuItem.setIcon(UIUtils.getIcon("link_small"));
        menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_L, SHORTCUT_MASK | InputEvent.SHIFT_DOWN_MASK));
        menu.setEnabled(false);
        menu.add(menuItem);

        menuItem = new JMenuItem();
        menuItem.setText(stringBundle.getString("insert_image"));
        menuItem.setIcon(UIUtils.getIcon("image_small"));
        menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_I, SHORTCUT_MASK | InputEvent.SHIFT_DOWN_MASK));
        menu.setEnabled(false);
        menu.add(menuItem);

        menu.addSeparator();

        menuItem = new JMenuItem();
        menuItem.setText(stringBundle.getString("bold"));
        menuItem.setIcon(UIUtils.getIcon("bold"));
        menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_B, SHORTCUT_MASK));
        menu.setEnabled(false);
        menu.add(menuItem);

        menuItem = new JMenuItem();
        menuItem.setText(stringBundle.getString("underline"));
        menuItem.setIcon(UIUtils.getIcon("underline"));
        menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_U, SHORTCUT_MASK));
        menu.setEnabled(false);
        menu.add(menuItem);

        menuItem = new JMenuItem();
        menuItem.setText(stringBundle.getString("italic"));
        menuItem.setIcon(UIUtils.getIcon("italic"));
        menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_I, SHORTCUT_MASK));
        menu.setEnabled(false);
        menu.add(menuItem);

        menuItem = new JMenuItem();
        menuItem.setText(stringBundle.getString("blockquote"));
        menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_T, SHORTCUT_MASK));
        menu.setEnabled(false);
        menu.add(menuItem);

        menu.addSeparator();

        menuItem = new JMenuItem();
        menuItem.setText(stringBundle.getString("align_left"));
        menuItem.setIcon(UIUtils.getIcon("align_left"));
        menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_L, SHORTCUT_MASK | InputEvent.SHIFT_DOWN_MASK));
        menu.setEnabled(false);
        menu.add(menuItem);

        menuItem = new JMenuItem();
        menuItem.setText(stringBundle.getString("align_center"));
        menuItem.setIcon(UIUtils.getIcon("align_center"));
        menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_E, SHORTCUT_MASK | InputEvent.SHIFT_DOWN_MASK));
        menu.setEnabled(false);
        menu.add(menuItem);

        menuItem = new JMenuItem();
        menuItem.setText(stringBundle.getString("align_right"));
        menuItem.setIcon(UIUtils.getIcon("align_right"));
        menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_R, SHORTCUT_MASK | InputEvent.SHIFT_DOWN_MASK));
        menu.setEnabled(false);
        menu.add(menuItem);

        menuItem = new JMenuItem();
        menuItem.setText(stringBundle.getString("align_justify"));
        menuItem.setIcon(UIUtils.getIcon("align_justify"));
        menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_J, SHORTCUT_MASK | InputEvent.SHIFT_DOWN_MASK));
        menu.setEnabled(false);
        menu.add(menuItem);

        menu.addSeparator();

        menuItem = new JMenuItem();
        menuItem.setText(stringBundle.getString("indent"));
        menuItem.setIcon(UIUtils.getIcon("indent"));
        menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_I, SHORTCUT_MASK));
        menu.setEnabled(false);
        menu.add(menuItem);

        menuItem = new JMenuItem();
        menuItem.setText(stringBundle.getString("unindent"));
        menuItem.setIcon(UIUtils.getIcon("unindent"));
        menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_M, SHORTCUT_MASK | InputEvent.SHIFT_DOWN_MASK));
        menu.setEnabled(false);
        menu.add(menuItem);

        menu.addSeparator();

        menuItem = new JMenuItem();
        menuItem.setText(stringBundle.getString("clean_formatting"));
        menu.setEnabled(false);
        menu.add(menuItem);

        menuBar.add(menu);

        // Windows-only Window menu, same as in the other two bars.
        if (LookUtils.IS_OS_WINDOWS) {
            menu = new WindowMenu(UIUtils.getStringsBundle().getString("window"));
            menu.setMnemonic(KeyEvent.VK_W);
            
            menuBar.add(menu);
        }

        menu = new JMenu(stringBundle.getString("help"));
        menu.setMnemonic(KeyEvent.VK_H);

        // Unlike the other bars, both Help items here are plain text items. They are not disabled
        // and have no action or listener, so choosing them does nothing, and no About entry
        // follows on any system.
        menu.add(new JMenuItem(stringBundle.getString("help_contents")));

        menu.add(new JMenuItem(stringBundle.getString("check_update")));

        menuBar.add(menu);

        return menuBar;
    }
}

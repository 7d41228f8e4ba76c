package com.briteria;

import static com.briteria.TestSupport.*;
import static org.junit.Assert.*;

import com.briteria.data.Blog;
import com.briteria.data.BlogPost;
import com.briteria.data.dao.BlogDAO;
import com.briteria.data.dao.BlogPostDAO;
import com.briteria.persistence.HibernateUtil;
import com.briteria.data.CollectedItems;
import com.briteria.data.Preferences;
import com.briteria.ui.BlogManager;
import com.briteria.ui.BlogPostTableModel;
import com.briteria.ui.DropPad;
import com.briteria.ui.JButtonX;
import com.briteria.ui.PostEditor;
import com.briteria.ui.PreferencesDialog;
import com.briteria.ui.SortedJTable;
import com.briteria.ui.ZebraTableCellRenderer;
import com.briteria.ui.actions.PasteAction;
import com.realobjects.eop.bean.EditorBean;

import java.awt.Color;
import java.awt.Component;
import java.awt.FileDialog;
import java.awt.Graphics;
import java.awt.Window;
import java.awt.datatransfer.StringSelection;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

/** The program started on a data folder holding a blog with posts (jobs 1, 4, 5, 7, 10, 11, 13, 20, 21) */
public class ProgramTest {

	/**
	 * The program starts once for the whole class, so all tests share one database and one
	 * manager. Tests that change the blog selection set it back to index 0.
	 */
	static BlogManager manager;
	static Blog blog;

	@BeforeClass
	public static void start() throws Exception {
		temporaryHome();
		blog = saveBlog("Seeded", 3, "http://127.0.0.1:1/xmlrpc.php", "First post", "Second post");
		BriteriaApp.main(new String[0]);
		manager = BriteriaApp.wm.getBlogManager();
		assertNotNull("the Blog Manager opens at the start", manager);
	}

	/**
	 * Private fields of the manager are read by reflection.
	 */
	private static JTable table() throws Exception {
		return (JTable) field(manager, "postList");
	}

	private static String status() throws Exception {
		return ((JLabel) field(manager, "statusBarText")).getText();
	}

	@Test
	public void showsTheSavedBlogAndItsPosts() throws Exception {
		JList blogs = (JList) field(manager, "blogList");
		assertEquals("Seeded", onEdt(() -> blogs.getModel().getElementAt(0).toString()));
		waitFor("the posts", () -> table().getRowCount() >= 2);
		// The status bar reads as a count followed by " posts".
		assertTrue(status(), status().matches("\\d+ posts"));
		onEdt(() -> { table().changeSelection(1, 1, false, false); return null; });
		String title = onEdt(() -> table().getValueAt(1, 1).toString());
		waitFor("the preview title", () -> ((JLabel) field(manager, "postTitle")).getText().contains(title));
	}

	@Test
	public void searchesAndClearsTheSearch() throws Exception {
		JTextField search = (JTextField) field(manager, "searchField");
		onEdt(() -> { search.setText("Second"); search.postActionEvent(); return null; });
		waitFor("one result", () -> table().getRowCount() == 1);
		assertEquals("Second post", onEdt(() -> table().getValueAt(0, 1).toString()));
		onEdt(() -> { ((javax.swing.Action) field(manager, "clearSearchResultAction")).actionPerformed(null); return null; });
		waitFor("the blog's posts again", () -> table().getRowCount() >= 2);
	}

	@Test
	public void searchResultsAndPostsPagePastTheFirstWindow() throws Exception {
		// Thirty posts, enough for both the search and the blog's list to page past the model's
		// first window.
		String[] titles = new String[30];
		for (int i = 0; i < titles.length; i++) titles[i] = "Many " + i;
		Blog many = saveBlog("Many", 3, "http://127.0.0.1:1/xmlrpc.php", titles);
		onEdt(() -> BriteriaApp.blogs.add(many));
		// A model with no blog, used here only for its content search.
		BlogPostTableModel model = new BlogPostTableModel(null);
		model.setSearchParameters("content of Many");
		assertEquals(30, model.getRowCount());
		// from the last row, as when the table is scrolled to the end
		Set found = new HashSet();
		// from the last row, as when the table is scrolled to the end
		for (int i = 29; i >= 0; i--) found.add(model.getValueAt(i, 1));
		// Thirty distinct titles show that no row repeats another row's post.
		assertEquals("each row shows its own post", 30, found.size());
		assertNotNull(model.getValueAt(0, 2));
		model.clearSearch();
		model.setBlog(many);
		// After leaving search mode, the last row's post ID maps back to index 29.
		assertEquals(29, model.getIndexOf(model.getValueAt(29).getPostId()));
	}

	@Test
	public void deletingWithNothingSelectedDoesNothing() throws Exception {
		JList blogs = (JList) field(manager, "blogList");
		Action deleteBlog = (Action) field(manager, "deleteBlogAction");
		Action deletePost = (Action) field(manager, "deletePostAction");
		// the tests run with assertions on, so an assertion where the check belongs fails here
		onEdt(() -> {
			blogs.clearSelection();
			table().clearSelection();
			deleteBlog.actionPerformed(null);
			deletePost.actionPerformed(null);
			// The first blog is selected again for the tests that follow.
			blogs.setSelectedIndex(0);
			return null;
		});
	}

	@Test
	public void postTablesSortWithArrowsAndShowAnyIcon() throws Exception {
		SortedJTable table = (SortedJTable) table();
		onEdt(() -> {
			table.setSortingStatus(1, SortedJTable.ASCENDING);
			JLabel title = (JLabel) table.getTableHeader().getDefaultRenderer().getTableCellRendererComponent(table, "Title", false, false, -1, 1);
			assertNotNull("the sort arrow", title.getIcon());
			// a click right of the last column
			for (MouseListener l : table.getTableHeader().getMouseListeners())
				l.mouseClicked(new MouseEvent(table.getTableHeader(), MouseEvent.MOUSE_CLICKED, 0, 0, 100000, 5, 1, false));
			// Reached only if the header click far right of every column threw nothing.
			table.setSortingStatus(0, SortedJTable.NOT_SORTED);
			// Any Icon implementation must be shown as it is; this one is 8 by 8 and paints
			// nothing.
			Icon icon = new Icon() {
				public void paintIcon(Component c, Graphics g, int x, int y) {
				}

				public int getIconWidth() {
					return 8;
				}

				public int getIconHeight() {
					return 8;
				}
			};
			JLabel cell = (JLabel) new ZebraTableCellRenderer(Color.WHITE, Color.GRAY).getTableCellRendererComponent(table, icon, false, false, 0, 0);
			assertSame(icon, cell.getIcon());
			JButtonX button = new JButtonX(icon);
			button.setUseLargeIcon(true);
			assertSame("a button with no action keeps its icon", icon, button.getIcon());
			return null;
		});
	}

	@Test
	public void menusBindEachShortcutOnceAndLeaveManagerPlaceholdersAlone() throws Exception {
		PostEditor editor = newEditor(() -> { BriteriaApp.wm.openPostEditor(blog); return null; });
		KeyStroke save = KeyStroke.getKeyStroke(KeyEvent.VK_S, java.awt.Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx());
		int bound = onEdt(() -> {
			int count = 0;
			for (int m = 0; m < editor.getJMenuBar().getMenuCount(); m++) {
				for (Component item : editor.getJMenuBar().getMenu(m).getMenuComponents()) {
					if (item instanceof JMenuItem && save.equals(((JMenuItem) item).getAccelerator())) count++;
				}
			}
			return count;
		});
		// Across every menu of the editor, exactly one item may take the platform's save shortcut.
		assertEquals("only Save post takes the save key", 1, bound);
		onEdt(() -> { editor.dispose(); return null; });
		AbstractButton paste = onEdt(() -> button(manager.getJMenuBar(), "Paste"));
		onEdt(() -> { PasteAction.getInstance().setEnabled(true); return null; });
		// The manager's Paste item has no action, so enabling the shared PasteAction must not
		// enable it.
		assertNull(paste.getAction());
		assertFalse(paste.isEnabled());
	}

	@Test
	public void preferencesDialogSavesWhatChanged() throws Exception {
		click(manager, "Preferences...");
		PreferencesDialog dialog = window(PreferencesDialog.class, null);
		// This field sets INITIAL_SYNCHRONIZATION_SIZE, which is checked below after a fresh load
		// from disk.
		onEdt(() -> { ((JTextField) field(dialog, "postsToSync")).setText("42"); return null; });
		click(dialog, "OK");
		waitFor("the dialog to close", () -> !dialog.isShowing());
		Preferences saved = new Preferences();
		saved.load();
		assertEquals(Integer.valueOf(42), saved.getInteger(Preferences.INITIAL_SYNCHRONIZATION_SIZE));

		click(manager, "Preferences...");
		PreferencesDialog again = window(PreferencesDialog.class, null);
		// Closing with the window's own close button must also close the dialog.
		onEdt(() -> { again.dispatchEvent(new WindowEvent(again, WindowEvent.WINDOW_CLOSING)); return null; });
		waitFor("the close button to close it", () -> !again.isShowing());
	}

	@Test
	public void deletingTheFirstBlogShowsTheNextBlogsPosts() throws Exception {
		Blog doomed = saveBlog("Doomed", 3, "http://127.0.0.1:1/xmlrpc.php", "Doomed post");
		JList blogs = (JList) field(manager, "blogList");
		// The selection is cleared first, so selecting index 0 fires a change even if index 0 was
		// already selected.
		onEdt(() -> { BriteriaApp.blogs.add(0, doomed); blogs.clearSelection(); blogs.setSelectedIndex(0); return null; });
		waitFor("the doomed blog's post", () -> table().getRowCount() == 1);
		Action delete = (Action) field(manager, "deleteBlogAction");
		// Run later because the confirmation dialog is modal and would block onEdt.
		SwingUtilities.invokeLater(() -> delete.actionPerformed(null));
		click(window(JDialog.class, "Delete blog confirm"), "Yes");
		// The count comes from the database after the delete. The session is then closed so the
		// read does not stay open.
		int seeded = new BlogDAO().getPostCount(blog);
		HibernateUtil.commitAndClose();
		// After the delete, the selection, the table and the status bar must all show the
		// remaining first blog.
		waitFor("the posts of the blog now first", () -> blog.equals(blogs.getSelectedValue())
				&& table().getRowCount() == seeded && status().equals(seeded + " posts"));
	}

	@Test
	public void newPostWithNoBlogSelectedIsInTheFirstBlog() throws Exception {
		JList blogs = (JList) field(manager, "blogList");
		onEdt(() -> { blogs.clearSelection(); return null; });
		// With no blog selected, a new post goes to the first blog.
		PostEditor editor = newEditor(() -> { click(manager, "New post"); return null; });
		assertEquals(blog, editor.getSelectedBlog());
		onEdt(() -> { editor.dispose(); blogs.setSelectedIndex(0); return null; });
	}

	@Test
	public void draftsAreSavedAndUpdatedAndWrittenAsXhtml() throws Exception {
		onEdt(() -> { ((JList) field(manager, "blogList")).setSelectedIndex(0); return null; });
		int before = onEdt(() -> table().getRowCount());
		click(manager, "New post");
		PostEditor editor = window(PostEditor.class, null);
		JTextField title = (JTextField) field(editor, "titleField");
		onEdt(() -> { title.setText("Draft one"); return null; });
		click(editor, "Save post");
		waitFor("the draft in the manager", () -> table().getRowCount() == before + 1);

		onEdt(() -> { title.setText("Draft one & edited"); return null; });
		click(editor, "Save post");
		// One matching post with the edited title shows that the second save updated the draft
		// instead of adding another.
		waitFor("the edited draft, still one post", () -> {
			List posts = new BlogPostDAO().searchPostsByContent("Draft one");
			HibernateUtil.commitAndClose();
			return posts.size() == 1 && ((BlogPost) posts.get(0)).getTitle().equals("Draft one & edited");
		});

		File file = Files.createTempFile("post", ".html").toFile();
		click(editor, "Save as XHTML...");
		FileDialog save = window(FileDialog.class, null);
		// Hiding the file dialog returns from its modal show with this directory and file as the
		// chosen one.
		onEdt(() -> { save.setDirectory(file.getParent()); save.setFile(file.getName()); save.setVisible(false); return null; });
		waitFor("the file", () -> file.length() > 0);
		String xhtml = new String(Files.readAllBytes(file.toPath()), "UTF-8");
		// The '&' of the title is escaped as &amp; in the written title element.
		assertTrue(xhtml, xhtml.contains("<title>Draft one &amp; edited</title>"));
		assertTrue(xhtml, xhtml.contains(((EditorBean) field(editor, "editor")).getHTMLData()));
		onEdt(() -> editor.closeEditor());
	}

	@Test
	public void dropPadCollectsTextAndPostsItInAnEditor() throws Exception {
		onEdt(() -> { BriteriaApp.wm.toggleDropPad(); return null; });
		DropPad pad = BriteriaApp.wm.getDropPad();
		JComponent panel = (JComponent) field(pad, "dropPanel");
		// The text is imported directly, as a drop of plain text would be.
		onEdt(() -> panel.getTransferHandler().importData(panel, new StringSelection("dropped words")));
		CollectedItems items = BriteriaApp.getCollectedItems();
		assertEquals(1, items.getCollectedItems().size());
		onEdt(() -> { items.getPostItemsAction().actionPerformed(null); return null; });
		waitFor("an editor holding the text", () -> {
			for (Object w : BriteriaApp.wm.getOpenWindows()) {
				if (w instanceof PostEditor && ((EditorBean) field(w, "editor")).getHTMLData().contains("dropped words")) return true;
			}
			return false;
		});
		// Posting the collected items empties the collection.
		waitFor("the items to be cleared", () -> items.getCollectedItems().isEmpty());
	}
}

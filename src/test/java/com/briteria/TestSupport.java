package com.briteria;

import com.briteria.data.Blog;
import com.briteria.data.BlogPost;
import com.briteria.data.UserInfo;
import com.briteria.data.dao.BlogDAO;
import com.briteria.data.dao.BlogPostDAO;
import com.briteria.persistence.HibernateUtil;
import com.briteria.ui.AddBlogWizard;
import com.briteria.ui.PostEditor;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Helpers of the tests: a temporary data folder, saved blogs, and driving windows on the event thread.
 */
public class TestSupport {

	/** Points the program at a new temporary data folder; call before the database is first used */
	public static void temporaryHome() throws Exception {
		// Each call makes a new folder, so the database starts empty.
		System.setProperty("briteria.home", Files.createTempDirectory("briteria").toString());
	}

	/** Saves a blog with a post per title */
	public static Blog saveBlog(String name, int platform, String apiUrl, String... titles) {
		Blog blog = new Blog();
		blog.setName(name);
		// The blog ID is its name, and post IDs are name plus index: the first post of "Exiting"
		// is "Exiting0".
		blog.setBlogId(name);
		blog.setUsername("user");
		blog.setPassword("secret");
		blog.setApiUrl(apiUrl);
		blog.setPlatform(platform);
		UserInfo user = new UserInfo();
		user.setId("user");
		blog.setUserInfo(user);
		new BlogDAO().saveBlog(blog);
		for (int i = 0; i < titles.length; i++) {
			BlogPost post = new BlogPost();
			post.setBlog(blog);
			post.setTitle(titles[i]);
			post.setAuthor("user");
			post.setContent("<p>content of " + titles[i] + "</p>");
			post.setPostId(name + i);
			// Posts are 1,000,000 ms apart: title 0 is dated 1,000,000 ms after the epoch, title 1
			// is dated 2,000,000 ms, so later titles are newer.
			post.setDateCreated(new Date(1000000L * (i + 1)));
			new BlogPostDAO().saveBlogPost(post);
		}
		// One commit covers the blog and all of its posts.
		HibernateUtil.commitAndClose();
		return blog;
	}

	/**
	 * Opens the Add Blog wizard, enters the blog's page and waits for the login step; where the
	 * platform's discovery leaves the wizard at the endpoint step, the endpoint is entered (null: the offered one)
	 */
	public static AddBlogWizard wizardAtLogin(String page, int platform, String endpoint) throws Exception {
		click(BriteriaApp.wm.getBlogManager(), "Add Blog...");
		AddBlogWizard wizard = window(AddBlogWizard.class, null);
		onEdt(() -> { ((JTextField) field(wizard, "urlField")).setText(page); return null; });
		click(wizard, "Next");
		// The wizard keeps its step as a string, and this waits until it leaves step "1".
		waitFor("the platform", () -> !"1".equals(field(wizard, "currentStep")));
		// The platform the wizard chose is the combo's selected index, and it must equal the
		// expected one.
		if (platform != ((Integer) onEdt(() -> ((JComboBox) field(wizard, "platformCombo")).getSelectedIndex())).intValue())
			throw new AssertionError("platform " + platform + " not found");
		// Step "2" is the endpoint step. It is skipped when discovery goes straight to the login.
		if ("2".equals(onEdt(() -> field(wizard, "currentStep")))) {
			if (endpoint != null) onEdt(() -> { ((JTextField) field(wizard, "endpointField")).setText(endpoint); return null; });
			click(wizard, "Next");
		}
		waitFor("the login step", () -> "3".equals(field(wizard, "currentStep")));
		return wizard;
	}

	/** Logs in, adds the first blog listed and waits for the wizard to save and synchronize it */
	public static Blog addBlog(AddBlogWizard wizard, String user, String password) throws Exception {
		onEdt(() -> {
			((JTextField) field(wizard, "usernameField")).setText(user);
			((JPasswordField) field(wizard, "passwordField")).setText(password);
			return null;
		});
		click(wizard, "Next");
		waitFor("the blogs", () -> "4".equals(field(wizard, "currentStep")));
		Blog blog = onEdt(() -> (Blog) ((JList) field(wizard, "blogList")).getModel().getElementAt(0));
		onEdt(() -> { ((JList) field(wizard, "blogList")).setSelectedIndex(0); return null; });
		click(wizard, "Finish");
		// The wizard stops being displayable once it is disposed.
		waitFor("the wizard to finish", () -> !wizard.isDisplayable());
		return blog;
	}

	/** Opens a Post Editor on a saved post of the first blog, loaded as the Blog Manager loads it */
	public static PostEditor openSavedPost(String postId) throws Exception {
		Blog blog = (Blog) BriteriaApp.blogs.get(0);
		BlogPost post;
		// The blog's lock is held while it is reattached and its post read, and the session is
		// closed before the lock is released.
		synchronized (blog) {
			new BlogDAO().reattachBlog(blog);
			post = new BlogPostDAO().getBlogPostById(blog, postId);
			HibernateUtil.commitAndClose();
		}
		onEdt(() -> { BriteriaApp.wm.openPostEditor(post); return null; });
		return window(PostEditor.class, null);
	}

	/** Does the opening on the event thread and waits for the Post Editor that it opens */
	public static PostEditor newEditor(Callable<?> opening) throws Exception {
		// Windows open beforehand are recorded, so an editor that was already open is not taken as
		// the new one.
		List before = onEdt(() -> BriteriaApp.wm.getOpenWindows());
		onEdt(opening);
		PostEditor[] editor = new PostEditor[1];
		waitFor("the new editor", () -> {
			for (Object w : BriteriaApp.wm.getOpenWindows()) {
				if (w instanceof PostEditor && !before.contains(w) && ((PostEditor) w).isShowing()) editor[0] = (PostEditor) w;
			}
			return editor[0] != null;
		});
		return editor[0];
	}

	public static <T> T onEdt(final Callable<T> call) throws Exception {
		// On the event thread the call runs directly; invokeAndWait must not be called from that
		// thread.
		if (SwingUtilities.isEventDispatchThread()) return call.call();
		final Object[] result = new Object[1];
		final Exception[] failure = new Exception[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				try {
					result[0] = call.call();
				} catch (Exception e) {
					failure[0] = e;
				}
			}
		});
		// A failure is rethrown on the calling thread as the original exception.
		if (failure[0] != null) throw failure[0];
		return (T) result[0];
	}

	public static Object field(Object owner, String name) throws Exception {
		// getDeclaredField sees only a class's own fields, so each superclass is searched in turn.
		for (Class c = owner.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(owner);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new NoSuchFieldException(name);
	}

	public interface Check {
		boolean test() throws Exception;
	}

	public static void waitFor(String what, Check condition) throws Exception {
		// Waits up to 30 seconds, checking every 100 ms. The condition is always tested on the
		// event thread.
		long end = System.currentTimeMillis() + 30000;
		while (!onEdt(() -> condition.test())) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
			Thread.sleep(100);
		}
	}

	/** Waits for a showing window of that class, or with that title */
	public static <T extends Window> T window(final Class<T> type, final String title) throws Exception {
		final Window[] found = new Window[1];
		waitFor(type.getSimpleName() + " " + title, () -> {
			for (Window w : Window.getWindows()) {
				// The first showing match wins. A null title matches any window of the class.
				if (w.isShowing() && type.isInstance(w) && (title == null || title.equals(titleOf(w)))) {
					found[0] = w;
					return true;
				}
			}
			return false;
		});
		return (T) found[0];
	}

	private static String titleOf(Window w) {
		// Windows that are neither Dialog nor Frame have no title and so never match a given
		// title.
		return (w instanceof java.awt.Dialog) ? ((java.awt.Dialog) w).getTitle()
				: (w instanceof java.awt.Frame) ? ((java.awt.Frame) w).getTitle() : null;
	}

	/** Finds a button or menu item by its text or its action's name */
	public static AbstractButton button(Container container, String text) {
		// A JMenu's items are in its popup, not its children, so getMenuComponents is used to
		// reach them.
		Component[] children = (container instanceof JMenu) ? ((JMenu) container).getMenuComponents() : container.getComponents();
		for (Component c : children) {
			if (c instanceof AbstractButton) {
				AbstractButton b = (AbstractButton) c;
				Action a = b.getAction();
				// A button matches on its own text or on its action's name.
				if (text.equals(b.getText()) || (a != null && text.equals(a.getValue(Action.NAME)))) return b;
			}
			if (c instanceof Container) {
				AbstractButton b = button((Container) c, text);
				if (b != null) return b;
			}
		}
		// The menu bar is searched after the content. The check keeps the search from starting
		// again at the bar itself.
		if (container instanceof javax.swing.RootPaneContainer && ((javax.swing.RootPaneContainer) container).getRootPane().getJMenuBar() != null
				&& container != ((javax.swing.RootPaneContainer) container).getRootPane().getJMenuBar()) {
			return button(((javax.swing.RootPaneContainer) container).getRootPane().getJMenuBar(), text);
		}
		return null;
	}

	/** Clicks later on the event thread, so that a modal dialog it opens doesn't block the test */
	public static void click(final Container container, final String text) throws Exception {
		// The button is found on the event thread, but the click is not waited for.
		final AbstractButton b = onEdt(() -> button(container, text));
		if (b == null) throw new AssertionError("no button " + text);
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				b.doClick();
			}
		});
	}
}

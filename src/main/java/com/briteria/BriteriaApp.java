package com.briteria;

import com.briteria.data.CollectedItems;
import com.briteria.data.Preferences;
import com.briteria.data.dao.BlogDAO;
import com.briteria.persistence.HibernateUtil;
import com.briteria.ui.BlogListModel;
import com.briteria.ui.SplashScreen;
import com.briteria.ui.TrayIcon;
import com.briteria.ui.WindowManager;
import com.jgoodies.looks.plastic.PlasticLookAndFeel;

import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * The program's start: loads the preferences and the saved blogs, then opens
 * the windows that the preferences ask for.
 */
public class BriteriaApp {

	public static final String version = "3.0.0";

	/** The editor component's licence key: none is made */
	public static final String roLicense = "";

	public static Preferences preferences;
	public static BlogListModel blogs;
	public static WindowManager wm;

	private static CollectedItems collectedItems;

	public static CollectedItems getCollectedItems() {
		return collectedItems;
	}

	public static void main(String[] args) throws Exception {
		// The look and feel is set before the splash or any other window is made, because Swing
		// components take their look when they are created.
		UIManager.setLookAndFeel(new PlasticLookAndFeel());
		final SplashScreen splash = new SplashScreen(BriteriaApp.class.getResource("/images/splash.png"));
		splash.setVisible(true);

		try {
			splash.setMessage("Loading preferences...");
			preferences = new Preferences();
			preferences.load();

			splash.setMessage("Loading blogs...");
			blogs = new BlogListModel(new BlogDAO().getBlogs());
			// This closes the read only when every loading step succeeded; a RuntimeException from
			// any step goes to the rollback below instead.
			HibernateUtil.commitAndClose();
		} catch (RuntimeException e) {
			// the database could not be read: nothing is left open
			HibernateUtil.rollbackAndClose();
			// The splash is disposed before rethrowing, so a failed start leaves no window
			// showing.
			splash.dispose();
			throw e;
		}

		collectedItems = new CollectedItems();
		wm = new WindowManager();
		// The windows are built on the event thread, and main returns only once they are open.
		// Tests read wm.getBlogManager() right after calling main.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				new TrayIcon();
				if (preferences.getBoolean(Preferences.BLOG_MANAGER_AT_STARTUP).booleanValue()) {
					wm.openBlogManager();
				}
				// A Post Editor opens at startup only when at least one blog is saved.
				if (preferences.getBoolean(Preferences.POST_EDITOR_AT_STARTUP).booleanValue() && !blogs.isEmpty()) {
					wm.openPostEditor();
				}
				if (preferences.getBoolean(Preferences.DROP_PAD_VISIBLE).booleanValue()) {
					wm.toggleDropPad();
				}
				// The splash goes last, after every window the preferences ask for is open.
				splash.dispose();
			}
		});
	}

	/** Closes the database cleanly and ends the program */
	public static void exit() {
		// The database is shut down first, because System.exit does not return.
		HibernateUtil.shutdown();
		System.exit(0);
	}
}

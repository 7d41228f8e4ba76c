package com.briteria;

import static com.briteria.TestSupport.*;
import static org.junit.Assert.*;

import com.briteria.data.Blog;
import com.briteria.data.BlogPost;
import com.briteria.data.Preferences;
import com.briteria.data.dao.BlogDAO;
import com.briteria.data.dao.BlogPostDAO;
import com.briteria.persistence.HibernateUtil;
import com.briteria.ui.DropPad;
import com.briteria.ui.ExitAction;
import com.briteria.ui.PostEditor;

import java.awt.Point;
import java.security.Permission;

import org.junit.Test;

/** Exit: unchanged editors close, the Drop Pad's position is kept, the program ends (job 23) */
public class ExitTest {

	static class ExitCalled extends SecurityException {
	}

	@Test
	public void exitClosesEditorsKeepsTheDropPadPositionAndEnds() throws Exception {
		temporaryHome();
		saveBlog("Exiting", 3, "http://127.0.0.1:1/xmlrpc.php", "Saved post");
		BriteriaApp.main(new String[0]);
		Blog blog = (Blog) BriteriaApp.blogs.get(0);
		new BlogDAO().reattachBlog(blog);
		BlogPost post = new BlogPostDAO().getBlogPostById(blog, "Exiting0");
		HibernateUtil.commitAndClose();
		onEdt(() -> { BriteriaApp.wm.toggleDropPad(); BriteriaApp.wm.openPostEditor(post); return null; });
		PostEditor editor = window(PostEditor.class, null);
		DropPad pad = BriteriaApp.wm.getDropPad();
		onEdt(() -> { pad.setLocation(123, 45); return null; });

		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(Permission permission) {
			}

			public void checkExit(int status) {
				throw new ExitCalled();
			}
		});
		try {
			onEdt(() -> { ExitAction.getInstance().actionPerformed(null); return null; });
			fail("the program ends");
		} catch (ExitCalled expected) {
		} finally {
			System.setSecurityManager(null);
		}
		assertFalse(editor.isShowing());
		Preferences saved = new Preferences();
		saved.load();
		assertEquals(new Point(123, 45), saved.getPoint(Preferences.DROP_PAD_POSITION));
	}
}

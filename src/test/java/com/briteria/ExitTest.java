/*
 * Runs the exit path on a started program with one saved blog: an editor is opened, the Blog
 * Manager closed and the Drop Pad shown and moved, then the exit action runs under a security
 * manager that turns the exit into an exception, so the test can check afterwards that the editor
 * closed and the moved position was saved.
 */
package com.briteria;

import static com.briteria.TestSupport.*;
import static org.junit.Assert.*;

import com.briteria.data.Preferences;
import com.briteria.ui.DropPad;
import com.briteria.ui.ExitAction;
import com.briteria.ui.PostEditor;

import java.awt.Point;
import java.security.Permission;

import javax.swing.Action;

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
		// saveBlog gives its first post the id made of the blog name plus index 0.
		PostEditor editor = openSavedPost("Exiting0");
		onEdt(() -> { BriteriaApp.wm.getCloseBlogManagerAction().actionPerformed(null); return null; });
		assertEquals("the toggle offers to show the closed manager", "Show", onEdt(() -> BriteriaApp.wm.getToggleBlogManagerAction().getValue(Action.NAME)));
		onEdt(() -> { BriteriaApp.wm.toggleDropPad(); return null; });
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
			// onEdt rethrows on this thread the ExitCalled raised on the event thread, so the
			// catch below sees it.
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

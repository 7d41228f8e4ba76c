/*
 * Static Swing helpers shared by the interface: the sorted time zone list, the strings bundle,
 * class-path icons, window centring, split pane borders, a cut, copy and paste popup for text
 * fields, and lookups of enclosing editor components.
 */
package com.briteria.ui;

import com.briteria.Logger;
import com.realobjects.eop.bean.EditorBean;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URL;
import java.util.Arrays;
import java.util.ResourceBundle;
import java.util.TimeZone;

import javax.swing.ImageIcon;
import javax.swing.JPopupMenu;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicSplitPaneUI;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.JTextComponent;

public class UIUtils {

	/** The time zone ids offered in the time zone combos */
	public static final String[] timeZones = TimeZone.getAvailableIDs();

	static {
		// Sorted once at class load so that the combos list the ids alphabetically.
		Arrays.sort(timeZones);
	}

	public static ResourceBundle getStringsBundle() {
		return ResourceBundle.getBundle("com.briteria.ui.strings");
	}

	/**
	 * @param name the image's name in /images, without ".png"
	 */
	public static ImageIcon getIcon(String name) {
		URL url = UIUtils.class.getResource("/images/" + name + ".png");
		// A missing image is logged and replaced by an empty icon, so callers never get null.
		if (url == null) {
			Logger.error("Missing icon: " + name);
			return new ImageIcon();
		}
		return new ImageIcon(url);
	}

	public static void centerWindow(Window window) {
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		// An 800 by 600 window on a 1920 by 1080 screen goes to 560, 240. The window must already
		// be sized, and a window larger than the screen gets negative coordinates.
		window.setLocation((screen.width - window.getWidth()) / 2, (screen.height - window.getHeight()) / 2);
	}

	public static void removeSplitterBorder(JSplitPane splitPane) {
		splitPane.setBorder(null);
		if (splitPane.getUI() instanceof BasicSplitPaneUI) {
			((BasicSplitPaneUI) splitPane.getUI()).getDivider().setBorder(null);
		}
	}

	/**
	 * Adds a context menu with cut, copy and paste to the field.
	 */
	public static void addStandardMenuToTextField(final JTextComponent field) {
		ResourceBundle strings = getStringsBundle();
		final JPopupMenu menu = new JPopupMenu();
		// The strings bundle must hold the keys cut, copy and paste, or getString throws
		// MissingResourceException.
		menu.add(new DefaultEditorKit.CutAction()).setText(strings.getString("cut"));
		menu.add(new DefaultEditorKit.CopyAction()).setText(strings.getString("copy"));
		menu.add(new DefaultEditorKit.PasteAction()).setText(strings.getString("paste"));
		field.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				showMenu(e);
			}

			public void mouseReleased(MouseEvent e) {
				showMenu(e);
			}

			private void showMenu(MouseEvent e) {
				// Both press and release are checked because platforms differ on which one is the
				// popup trigger.
				if (e.isPopupTrigger()) {
					// The editor kit actions work on the focused text component, so the field
					// takes focus before the menu shows.
					field.requestFocusInWindow();
					menu.show(field, e.getX(), e.getY());
				}
			}
		});
	}

	public static EditorBean findEditorBeanParent(Component component) {
		return (EditorBean) SwingUtilities.getAncestorOfClass(EditorBean.class, component);
	}

	public static PostEditor findPostEditorParent(Component component) {
		return (PostEditor) SwingUtilities.getAncestorOfClass(PostEditor.class, component);
	}
}

package com.briteria.ui;

import static com.briteria.TestSupport.*;
import static org.junit.Assert.*;

import com.briteria.BriteriaApp;
import com.realobjects.eop.bean.EditorBean;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;

import javax.swing.AbstractButton;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Formatting and inserting in a Post Editor (jobs 14-19) */
public class EditorTest {

	static PostEditor editor;
	static EditorBean bean;
	static JEditorPane pane;

	@BeforeClass
	public static void openEditor() throws Exception {
		temporaryHome();
		saveBlog("Editing", 3, "http://127.0.0.1:1/xmlrpc.php", "A post");
		BriteriaApp.main(new String[0]);
		editor = openSavedPost("Editing0");
		bean = (EditorBean) field(editor, "editor");
		pane = onEdt(() -> find(bean, JEditorPane.class));
	}

	@Before
	public void content() throws Exception {
		onEdt(() -> { bean.setHTMLData("<html><head></head><body><p>one two three</p></body></html>"); return null; });
	}

	static <T> T find(Container container, Class<T> type) {
		for (Component c : container.getComponents()) {
			if (type.isInstance(c)) return (T) c;
			if (c instanceof Container) {
				T found = find((Container) c, type);
				if (found != null) return found;
			}
		}
		return null;
	}

	static AbstractButton actionButton(Container container, String actionId) {
		for (Component c : container.getComponents()) {
			if (c instanceof AbstractButton && ((AbstractButton) c).getAction() instanceof EditorAction
					&& actionId.equals(((EditorAction) ((AbstractButton) c).getAction()).getActionId())) return (AbstractButton) c;
			if (c instanceof Container) {
				AbstractButton found = actionButton((Container) c, actionId);
				if (found != null) return found;
			}
		}
		return null;
	}

	/** Selects a word of the text */
	static void select(String word) throws Exception {
		onEdt(() -> {
			String text = pane.getDocument().getText(0, pane.getDocument().getLength());
			int start = text.indexOf(word);
			pane.select(start, start + word.length());
			return null;
		});
	}

	static void caretAfter(String word) throws Exception {
		select(word);
		onEdt(() -> { pane.setCaretPosition(pane.getSelectionEnd()); return null; });
	}

	static String html() throws Exception {
		return onEdt(() -> bean.getHTMLData());
	}

	@Test
	public void toolbarBoldAndColourFormatTheSelection() throws Exception {
		select("two");
		AbstractButton bold = onEdt(() -> actionButton(editor, "BOLD"));
		onEdt(() -> { bold.doClick(); return null; });
		assertTrue(html(), html().matches("(?s).*<b>two</b>.*"));

		select("three");
		AbstractButton colour = onEdt(() -> actionButton(editor, "COLOR"));
		SwingUtilities.invokeLater(() -> colour.doClick());
		JDialog chooser = window(JDialog.class, "Color");
		onEdt(() -> { find(chooser, JColorChooser.class).setColor(Color.RED); return null; });
		click(chooser, "OK");
		waitFor("the colour", () -> html().matches("(?s).*<[^>]*color[=:] *\"?#ff0000\"?[^>]*>three<.*"));
	}

	@Test
	public void formatMenuIndentsAndTakesTheIndentBack() throws Exception {
		caretAfter("two");
		click(editor, "Increase indent");
		waitFor("the indent", () -> html().contains("margin-left: 40px"));
		click(editor, "Decrease indent");
		waitFor("no indent", () -> html().contains("one two three") && !html().matches("(?s).*margin-left: *[1-9].*"));
	}

	@Test
	public void linkDialogPutsAnAnchorRoundTheSelection() throws Exception {
		select("two");
		click(editor, "Insert link");
		InsertLinkDialog dialog = window(InsertLinkDialog.class, null);
		onEdt(() -> { ((JTextField) field(dialog, "urlField")).setText("http://example.org/two"); return null; });
		click(dialog, "OK");
		waitFor("the link", () -> html().matches("(?s).*<a href=\"http://example.org/two\">two</a>.*"));
	}

	@Test
	public void imageDialogInsertsAnImage() throws Exception {
		caretAfter("three");
		click(editor, "Insert image");
		InsertImageDialog dialog = window(InsertImageDialog.class, null);
		onEdt(() -> {
			((JTextField) field(dialog, "locationField")).setText("http://example.org/a.png");
			// text wraps on the left of the image: the image floats right
			((AbstractButton) field(dialog, "wrapLeftBtn")).setSelected(true);
			return null;
		});
		click(dialog, "Insert");
		waitFor("the image", () -> html().matches("(?s).*<img[^>]* src=\"http://example.org/a.png\".*"));
		assertTrue(html(), html().matches("(?s).*<img[^>]* style=\"[^\"]*margin-left: 5px[^\"]*float: right\".*"));

		// the properties of an image that has no style
		onEdt(() -> { bean.setHTMLData("<html><head></head><body><p>one <img src=\"http://example.org/b.png\"> two</p></body></html>"); return null; });
		caretAfter("one ");
		// as the context menu's Image properties does
		SwingUtilities.invokeLater(() -> {
			try {
				bean.getUIProxy().doAction("IMAGEPROPERTIES", null);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		InsertImageDialog properties = window(InsertImageDialog.class, null);
		assertEquals("http://example.org/b.png", onEdt(() -> ((JTextField) field(properties, "locationField")).getText()));
		assertEquals("", onEdt(() -> ((JTextField) field(properties, "styleField")).getText()));
		onEdt(() -> { properties.dispose(); return null; });
	}

	@Test
	public void aDroppedImageAddressGivesTheImageDialogItsSource() throws Exception {
		caretAfter("three");
		java.net.URL dropped = new java.net.URL("http://example.org/dropped.png");
		javax.swing.SwingUtilities.invokeLater(() -> DragDropAction.insertData(bean, dropped));
		InsertImageDialog dialog = window(InsertImageDialog.class, null);
		assertEquals(dropped.toString(), onEdt(() -> ((JTextField) field(dialog, "locationField")).getText()));
		click(dialog, "OK");
		waitFor("the image", () -> html().matches("(?s).*<img[^>]* src=\"http://example.org/dropped.png\".*"));
	}

	@Test
	public void htmlTagsAndAdsAreInsertedAtTheCaret() throws Exception {
		caretAfter("three");
		click(editor, "Insert html");
		InsertHTMLDialog html = window(InsertHTMLDialog.class, null);
		onEdt(() -> { ((JTextArea) field(html, "htmlEditor")).setText("<i>inserted</i>"); return null; });
		click(html, "OK");
		waitFor("the HTML", () -> html().matches("(?s).*three<i>inserted</i>.*"));

		click(editor, "Insert tag");
		InsertTagDialog tags = window(InsertTagDialog.class, null);
		onEdt(() -> { ((JTextField) field(tags, "keywordsField")).setText("java, , swing"); return null; });
		click(tags, "OK");
		waitFor("the tags", () -> html().matches("(?s).*<a href=\"http://technorati.com/tag/java\" rel=\"tag\">java</a>,\\s*<a href=\"http://technorati.com/tag/swing\" rel=\"tag\">swing</a>.*"));

		click(editor, "Insert Advertising");
		AdvertisingDialog ad = window(AdvertisingDialog.class, null);
		onEdt(() -> {
			((JTextField) field(ad, "clientIdField")).setText("client7");
			((JTabbedPane) field(ad, "tabs")).setSelectedIndex(1);
			return null;
		});
		click(ad, "OK");
		waitFor("the ad", () -> html().contains("client=client7"));
	}

	@Test
	public void copyAndPasteFromTheEditMenuRepeatTheSelection() throws Exception {
		onEdt(() -> { editor.toFront(); pane.requestFocus(); return null; });
		waitFor("the editor's focus", () -> pane.isFocusOwner());
		select("two");
		click(editor, "Copy");
		caretAfter("three");
		click(editor, "Paste");
		waitFor("the pasted text", () -> html().matches("(?s).*one two three\\s*(<[^>]*>)*two.*"));
	}
}

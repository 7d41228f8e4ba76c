/*
 * Opens the program once with a saved post, and keeps its editor window, the editor bean and the
 * bean's JEditorPane in statics for all tests. Before each test the body is reset to the paragraph
 * "one two three", so every test can find those words. Tests select text or place the caret by
 * searching the pane's text, click buttons and dialogs, and then poll the bean's HTML with regular
 * expressions. The last tests drive DragDropAction.handleData, ImagePreview, the date and time
 * pickers and FileDownloader directly, against small local servers where a network is needed.
 */
package com.briteria.ui;

import static com.briteria.TestSupport.*;
import static org.junit.Assert.*;

import com.briteria.BriteriaApp;
import com.briteria.util.FileDownloader;
import com.pelritec.util.JDateComponent;
import com.pelritec.util.TJDate;
import com.pelritec.util.TimePicker;
import com.realobjects.eop.bean.EditorBean;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Formatting and inserting in a Post Editor (jobs 14-19) */
public class EditorTest {

	/**
	 * Set once in openEditor and shared by every test; only the document is reset between tests,
	 * while the window stays open throughout.
	 */
	static PostEditor editor;
	static EditorBean bean;
	static JEditorPane pane;

	@BeforeClass
	public static void openEditor() throws Exception {
		temporaryHome();
		saveBlog("Editing", 3, "http://127.0.0.1:1/xmlrpc.php", "A post");
		BriteriaApp.main(new String[0]);
		editor = openSavedPost("Editing0");
		// The bean is read from the editor's field named "editor", so renaming that field breaks
		// every test here.
		bean = (EditorBean) field(editor, "editor");
		// The first JEditorPane found depth-first inside the bean is the one that select and
		// caretAfter work on.
		pane = onEdt(() -> find(bean, JEditorPane.class));
	}

	@Before
	public void content() throws Exception {
		// Only the word content here is relied on: select finds "one", "two" and "three" by their
		// first occurrence, and each occurs once.
		onEdt(() -> { bean.setHTMLData("<html><head></head><body><p>one two three</p></body></html>"); return null; });
	}

	/**
	 * Walks the tree depth-first in getComponents order and returns the first match, or null if
	 * there is none; the unchecked cast holds because isInstance was checked first.
	 */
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

	/**
	 * Matches only buttons whose Action is an EditorAction with this id, so a button with the same
	 * label but another Action is never returned; null if none.
	 */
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
		// Offsets come from the document's model text rather than the HTML, so they are the
		// offsets that select expects. A missing word gives start -1, which JTextComponent.select
		// moves to 0, so the test goes on with the wrong text selected instead of failing here.
		onEdt(() -> {
			String text = pane.getDocument().getText(0, pane.getDocument().getLength());
			int start = text.indexOf(word);
			pane.select(start, start + word.length());
			return null;
		});
	}

	/**
	 * Collapses the selection to its end: after "three", the caret sits at the end of the
	 * paragraph.
	 */
	static void caretAfter(String word) throws Exception {
		select(word);
		onEdt(() -> { pane.setCaretPosition(pane.getSelectionEnd()); return null; });
	}

	/**
	 * The HTML is read afresh on each call, so a condition polled by waitFor sees each new state
	 * of the document.
	 */
	static String html() throws Exception {
		return onEdt(() -> bean.getHTMLData());
	}

	@Test
	public void toolbarBoldAndColourFormatTheSelection() throws Exception {
		select("two");
		AbstractButton bold = onEdt(() -> actionButton(editor, "BOLD"));
		onEdt(() -> { bold.doClick(); return null; });
		// The HTML serves as the failure message, so a failed match shows the document.
		assertTrue(html(), html().matches("(?s).*<b>two</b>.*"));

		select("three");
		AbstractButton colour = onEdt(() -> actionButton(editor, "COLOR"));
		// Queued and not awaited, so this thread can go on to find and fill the chooser that the
		// click opens, even if the click does not return while the chooser is open.
		SwingUtilities.invokeLater(() -> colour.doClick());
		JDialog chooser = window(JDialog.class, "Color");
		onEdt(() -> { find(chooser, JColorChooser.class).setColor(Color.RED); return null; });
		click(chooser, "OK");
		// Accepts both an attribute form (color="#ff0000") and a style form (color: #ff0000),
		// quoted or not, on any tag that wraps exactly "three".
		waitFor("the colour", () -> html().matches("(?s).*<[^>]*color[=:] *\"?#ff0000\"?[^>]*>three<.*"));
	}

	@Test
	public void formatMenuIndentsAndTakesTheIndentBack() throws Exception {
		caretAfter("two");
		click(editor, "Increase indent");
		// Polled, because the change may reach the document after click returns.
		waitFor("the indent", () -> html().contains("margin-left: 40px"));
		click(editor, "Decrease indent");
		// Allows margin-left: 0 but no value beginning with 1-9, so the indent must be gone
		// completely, while the first check makes sure the text itself survived.
		waitFor("no indent", () -> html().contains("one two three") && !html().matches("(?s).*margin-left: *[1-9].*"));
	}

	@Test
	public void linkDialogPutsAnAnchorRoundTheSelection() throws Exception {
		select("two");
		click(editor, "Insert link");
		InsertLinkDialog dialog = window(InsertLinkDialog.class, null);
		onEdt(() -> { ((JTextField) field(dialog, "urlField")).setText("http://example.org/two"); return null; });
		click(dialog, "OK");
		// The anchor must wrap exactly the selected word, with no extra attributes before href.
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
			((JTextField) field(dialog, "styleField")).setText("margin: 5px; padding: 3px");
			return null;
		});
		click(dialog, "Insert");
		// Other attributes may come before src, so the test does not depend on the order in which
		// attributes are written.
		waitFor("the image", () -> html().matches("(?s).*<img[^>]* src=\"http://example.org/a.png\".*"));
		// The style must hold margin-left: 5px, from the typed margin, and end with float: right,
		// from the wrap-left choice.
		assertTrue(html(), html().matches("(?s).*<img[^>]* style=\"[^\"]*margin-left: 5px[^\"]*float: right\".*"));
		assertTrue("the style as edited: " + html(), html().matches("(?s).*<img[^>]* style=\"[^\"]*padding[^\"]*3px.*"));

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
		// An image with no style attribute must leave the style field empty rather than show the
		// style of the image inserted above.
		assertEquals("", onEdt(() -> ((JTextField) field(properties, "styleField")).getText()));
		// Closed without OK, so the document stays as loaded.
		onEdt(() -> { properties.dispose(); return null; });
	}

	@Test
	public void aDroppedImageAddressGivesTheImageDialogItsSource() throws Exception {
		caretAfter("three");
		java.net.URL dropped = new java.net.URL("http://example.org/dropped.png");
		// Passes the URL straight to insertData, as a drop would; it is queued because it opens
		// the image dialog.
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
		// The inserted HTML must follow "three" directly, with no paragraph break between them.
		waitFor("the HTML", () -> html().matches("(?s).*three<i>inserted</i>.*"));

		click(editor, "Insert tag");
		InsertTagDialog tags = window(InsertTagDialog.class, null);
		// The empty keyword between the two commas must be skipped: only java and swing become tag
		// links, joined by a comma.
		onEdt(() -> { ((JTextField) field(tags, "keywordsField")).setText("java, , swing"); return null; });
		click(tags, "OK");
		// The tags are checked only after the dialog has gone, so the HTML is read after the
		// dialog's work is done.
		waitFor("the tag dialog to go", () -> !tags.isDisplayable());
		waitFor("the tags", () -> html().matches("(?s).*<a href=\"http://technorati.com/tag/java\" rel=\"tag\">java</a>,\\s*<a href=\"http://technorati.com/tag/swing\" rel=\"tag\">swing</a>.*"));

		click(editor, "Insert Advertising");
		AdvertisingDialog ad = window(AdvertisingDialog.class, null);
		onEdt(() -> {
			((JTextField) field(ad, "clientIdField")).setText("client7");
			((JTabbedPane) field(ad, "tabs")).setSelectedIndex(1);
			return null;
		});
		JComboBox width = (JComboBox) field(ad, "adWidthCombo");
		Object defaultWidth = onEdt(() -> width.getSelectedItem());
		// Index 0 becomes 1 and any other index becomes 0, so the width always changes before the
		// switch to the default design and back to custom.
		onEdt(() -> {
			((AbstractButton) field(ad, "customAdButton")).doClick();
			width.setSelectedIndex(width.getSelectedIndex() == 0 ? 1 : 0);
			((AbstractButton) field(ad, "defaultAdButton")).doClick();
			((AbstractButton) field(ad, "customAdButton")).doClick();
			return null;
		});
		assertEquals("the default design's width again", defaultWidth, onEdt(() -> width.getSelectedItem()));
		click(ad, "OK");
		waitFor("the ad", () -> html().contains("client=client7"));
	}

	@Test
	public void copyAndPasteFromTheEditMenuRepeatTheSelection() throws Exception {
		// Copy and Paste act on the component that owns the focus; focus arrives asynchronously,
		// so the test waits for it before selecting.
		onEdt(() -> { editor.toFront(); pane.requestFocus(); return null; });
		waitFor("the editor's focus", () -> pane.isFocusOwner());
		select("two");
		click(editor, "Copy");
		caretAfter("three");
		click(editor, "Paste");
		// Allows whitespace and any tags between "three" and the pasted "two", since a paste may
		// add elements around the text.
		waitFor("the pasted text", () -> html().matches("(?s).*one two three\\s*(<[^>]*>)*two.*"));
	}

	@Test
	public void droppedHtmlIsCutAtItsFragmentMarkers() throws Exception {
		// With both markers, only the text between them is kept, and a space inside the start
		// marker is allowed; with no end marker, everything after the start marker is kept up to
		// the end of the string.
		assertEquals("<b>bold</b>", DragDropAction.handleData(html("<html><body><!--StartFragment --><b>bold</b><!--EndFragment--></body></html>")));
		assertEquals("<b>bold</b></body></html>", DragDropAction.handleData(html("<html><body><!--StartFragment--><b>bold</b></body></html>")));
	}

	/**
	 * Offers one flavour, HTML as a String; getTransferData ignores the flavour it is asked for
	 * and always returns the text.
	 */
	static Transferable html(String text) throws Exception {
		DataFlavor flavor = new DataFlavor("text/html; class=java.lang.String");
		return new Transferable() {
			public DataFlavor[] getTransferDataFlavors() {
				return new DataFlavor[] {flavor};
			}

			public boolean isDataFlavorSupported(DataFlavor f) {
				return flavor.equals(f);
			}

			public Object getTransferData(DataFlavor f) {
				return text;
			}
		};
	}

	@Test
	public void imagePreviewsFitTallImagesAndIgnoreACancelledDownload() throws Exception {
		File tall = Files.createTempFile("tall", ".png").toFile();
		// 20 by 400 pixels, so fitting it into 100 by 100 must scale by height: 400 becomes 100
		// and the width becomes 5.
		ImageIO.write(new BufferedImage(20, 400, BufferedImage.TYPE_INT_RGB), "png", tall);
		CountDownLatch answered = new CountDownLatch(1);
		// Port 0 takes a free port. The handler waits a second and then answers 500, so the first
		// load is still pending when the second load starts, and its failure arrives after the
		// tall image has been shown.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
			exchange.sendResponseHeaders(500, -1);
			exchange.close();
			answered.countDown();
		});
		server.start();
		try {
			ImagePreview preview = onEdt(() -> {
				ImagePreview p = new ImagePreview(new Dimension(100, 100));
				p.setSize(100, 100);
				// The slow remote load is started and then at once replaced by the local file; the
				// late failure of the first load must not clear the image of the second.
				p.loadImage(new URI("http://127.0.0.1:" + server.getAddress().getPort() + "/slow.png"));
				p.loadImage(tall.toURI());
				return p;
			});
			waitFor("the preview", () -> field(preview, "resized") != null);
			assertTrue("fitted to the height", ((Image) field(preview, "resized")).getHeight(null) <= 100);
			// Waits for the server's answer, then one more second for the failed download to be
			// handled, before checking that the image is still shown.
			answered.await();
			Thread.sleep(1000);
			assertNotNull("the image stays shown", onEdt(() -> field(preview, "resized")));
			assertEquals(2, onEdt(() -> field(preview, "state")));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void datePickersKeepTheChosenDayAndTimePickersTheirHoursAndZone() throws Exception {
		onEdt(() -> {
			TJDate days = new TJDate();
			days.getTableCellRendererComponent(new JTable(days), Integer.valueOf(5), false, false, 0, 0);
			// January 2026 first; the day is then set to 31, so moving to February would overflow
			// if the day were kept: 31 February 2026 rolls over to 3 March.
			days.setValues(0, 2026);
			((Calendar) field(days, "cal")).set(Calendar.DAY_OF_MONTH, 31);
			days.setValues(1, 2026);
			assertEquals("February, though January had 31 days", 1, days.getMonth());

			JDateComponent dates = new JDateComponent(Color.WHITE);
			// Deprecated Date fields: year 126 is 2026 and month 2 is March, so this is 15 March
			// at 10:30.
			dates.setValues(new Date(126, 2, 15, 10, 30));
			assertEquals(15, dates.getSelectedDate().getDate());
			assertEquals(2, dates.getSelectedDate().getMonth());

			TimePicker time = new TimePicker();
			JSpinner hours = (JSpinner) field(time, "spinHour");
			hours.setValue(Integer.valueOf(23));
			assertEquals("midnight follows 23", Integer.valueOf(0), hours.getNextValue());
			time.setTimeZone("GMT+05:00");
			// The hour is read both before and after setValues, so the check still holds if the
			// hour changes during the call.
			int before = Calendar.getInstance(TimeZone.getTimeZone("GMT+05:00")).get(Calendar.HOUR_OF_DAY);
			time.setValues();
			int after = Calendar.getInstance(TimeZone.getTimeZone("GMT+05:00")).get(Calendar.HOUR_OF_DAY);
			int shown = ((Integer) hours.getValue()).intValue();
			assertTrue(shown + " in GMT+05:00", shown == before || shown == after);
			return null;
		});
	}

	/** Answers each connection with the next response, then closes it */
	static int serveOnce(String... responses) throws IOException {
		// Binds to loopback on a free port with a backlog of 10. The port is returned before any
		// accept, so early connections wait in the backlog and each one receives the next response
		// in order.
		ServerSocket socket = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
		Thread server = new Thread(() -> {
			for (String response : responses) {
				try (Socket s = socket.accept()) {
					// A single read takes up to 8192 bytes of the request and discards them,
					// without parsing. The raw response is then written, and closing the socket
					// ends the body.
					s.getInputStream().read(new byte[8192]);
					s.getOutputStream().write(response.getBytes("UTF-8"));
				} catch (IOException e) {
				}
			}
		});
		// A daemon, so a thread still waiting for a connection that never comes does not keep the
		// JVM running.
		server.setDaemon(true);
		server.start();
		return socket.getLocalPort();
	}

	/**
	 * The timeout makes a download that hangs on the short body fail the test instead of blocking
	 * the run.
	 */
	@Test(timeout = 60000)
	public void downloadsReadBodiesOfNoGivenLengthAndFailWhenCutShort() throws Exception {
		// The first response has no Content-Length, so its body ends when the socket closes (10
		// bytes). The second declares 100 bytes but sends only 10 before closing.
		int port = serveOnce("HTTP/1.0 200 OK\r\n\r\n0123456789", "HTTP/1.0 200 OK\r\nContent-Length: 100\r\n\r\n0123456789");
		File file = File.createTempFile("download", null);
		FileDownloader whole = new FileDownloader(new URL("http://127.0.0.1:" + port + "/whole"));
		assertTrue(whole.getErrorMessage(), whole.get(file));
		assertEquals("0123456789", new String(Files.readAllBytes(file.toPath()), "UTF-8"));
		// Reuses the same file and port; get must report failure for the second, short response.
		assertFalse("a body cut short is no download", new FileDownloader(new URL("http://127.0.0.1:" + port + "/cut")).get(file));
	}
}

/*
 * Stand-in for RealObjects edit-on Pro (com.realobjects.eop.bean.EditorBean), a commercial HTML
 * editor bean that no registry serves. Written from Briteria's calls: a JEditorPane with
 * HTMLEditorKit. Its actions are done by UIProxy; the ids that the actions configuration
 * registers run the program's own actions. Spelling is a plain stand-in: no word ever fails
 * and there are no suggestions.
 */
package com.realobjects.eop.bean;

import com.realobjects.eop.editor.EditorPane;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseListener;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.TransferHandler;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.undo.UndoManager;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class EditorBean extends JPanel {

	private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*)</body>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

	private static final Pattern FIRST_TAG = Pattern.compile("\\A\\s*<([a-zA-Z0-9]+)");

	final EditorPane pane = new EditorPane();
	final HTMLEditorKit kit = new HTMLEditorKit();
	final UndoManager undo = new UndoManager();
	private final UIProxy proxy = new UIProxy(this);
	private final Vector listeners = new Vector();
	private final Hashtable actionClasses = new Hashtable();
	private String dragAndDropAction;
	private String setData;
	private boolean modified;
	private boolean alternateEnter;
	private boolean realTimeSpelling;
	private String licenseKey, dtdBase, encoding;

	private final DocumentListener modifiedListener = new DocumentListener() {
		public void insertUpdate(DocumentEvent e) { changed(); }
		public void removeUpdate(DocumentEvent e) { changed(); }
		public void changedUpdate(DocumentEvent e) { changed(); }
	};

	private final UndoableEditListener undoListener = new UndoableEditListener() {
		public void undoableEditHappened(UndoableEditEvent e) {
			undo.addEdit(e.getEdit());
		}
	};

	public EditorBean() {
		super(new BorderLayout());
		pane.setEditorKit(kit);
		pane.setContentType("text/html");
		clear();
		pane.addCaretListener(new CaretListener() {
			public void caretUpdate(CaretEvent e) {
				fireStateChanged();
			}
		});
		pane.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "briteria-enter");
		final Action paragraph = pane.getActionMap().get("insert-break");
		pane.getActionMap().put("briteria-enter", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				if (alternateEnter) insertHTMLData("<br>");
				else paragraph.actionPerformed(e);
			}
		});
		final TransferHandler defaultHandler = pane.getTransferHandler();
		pane.setTransferHandler(new TransferHandler() {
			public boolean canImport(JComponent c, java.awt.datatransfer.DataFlavor[] flavors) {
				return pane.isEditable();
			}
			public boolean importData(final JComponent c, final java.awt.datatransfer.Transferable t) {
				if (dragAndDropAction == null || !actionClasses.containsKey(dragAndDropAction))
					return defaultHandler.importData(c, t);
				Hashtable data = new Hashtable();
				data.put("transferable", t);
				runAction(dragAndDropAction, data, new AbstractAction() {
					public void actionPerformed(ActionEvent e) {
						defaultHandler.importData(c, t);
					}
				}, new ActionEvent(EditorBean.this, ActionEvent.ACTION_PERFORMED, dragAndDropAction));
				return true;
			}
			protected java.awt.datatransfer.Transferable createTransferable(JComponent c) {
				return null;
			}
			public int getSourceActions(JComponent c) {
				return defaultHandler.getSourceActions(c);
			}
			public void exportToClipboard(JComponent c, java.awt.datatransfer.Clipboard clip, int action) {
				defaultHandler.exportToClipboard(c, clip, action);
			}
		});
		add(new JScrollPane(pane), BorderLayout.CENTER);
		// an editor component's size, not its content's
		setPreferredSize(new Dimension(400, 300));
	}

	private void changed() {
		modified = true;
		fireStateChanged();
	}

	void fireStateChanged() {
		UIProxyStateEvent evt = new UIProxyStateEvent(this);
		for (int i = 0; i < listeners.size(); i++) {
			((UIProxyStateListener) listeners.elementAt(i)).uiStateChanged(evt);
		}
	}

	HTMLDocument getDocument() {
		return (HTMLDocument) pane.getDocument();
	}

	public UIProxy getUIProxy() {
		return proxy;
	}

	public void addUIProxyStateListener(UIProxyStateListener listener) {
		listeners.add(listener);
	}

	public void addMouseListener(MouseListener listener) {
		super.addMouseListener(listener);
		pane.addMouseListener(listener);
	}

	/** Loads a whole HTML document */
	public void setHTMLData(String html) {
		pane.getDocument().removeDocumentListener(modifiedListener);
		pane.getDocument().removeUndoableEditListener(undoListener);
		pane.setText(html.replaceFirst("(?is)<!DOCTYPE[^>]*>", ""));
		pane.getDocument().putProperty("IgnoreCharsetDirective", Boolean.TRUE);
		pane.getDocument().addDocumentListener(modifiedListener);
		pane.getDocument().addUndoableEditListener(undoListener);
		undo.discardAllEdits();
		setData = html;
		modified = false;
		pane.setCaretPosition(bodyStart());
		fireStateChanged();
	}

	/** @return the inner HTML of the document's body; the loaded text itself while it is unedited */
	public String getHTMLData() {
		if (!modified) {
			Matcher m = BODY.matcher(setData);
			return m.find() ? m.group(1) : setData;
		}
		StringWriter writer = new StringWriter();
		try {
			kit.write(writer, getDocument(), 0, getDocument().getLength());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		Matcher m = BODY.matcher(writer.toString());
		String body = m.find() ? m.group(1) : writer.toString();
		return body.replaceAll("\n\\s*", "\n").trim();
	}

	/** Inserts HTML at the caret, replacing the selection; of a whole document, the body's content, inline */
	public void insertHTMLData(String html) {
		pane.replaceSelection("");
		Matcher body = BODY.matcher(html);
		if (body.find()) html = body.group(1).trim().replaceFirst("(?is)\\A<p[^>]*>(.*)</p>\\z", "$1");
		Matcher m = FIRST_TAG.matcher(html);
		HTML.Tag tag = m.find() ? HTML.getTag(m.group(1).toLowerCase()) : null;
		if (tag == null) {
			html = "<span>" + html + "</span>";
			tag = HTML.Tag.SPAN;
		}
		try {
			HTMLDocument doc = getDocument();
			int pos = Math.max(pane.getCaretPosition(), bodyStart());
			javax.swing.text.Element paragraph = doc.getParagraphElement(pos);
			int length = doc.getLength();
			// at a paragraph's start, insertHTML would put the content into the element before it
			if (pos == paragraph.getStartOffset()) doc.insertAfterStart(paragraph, html);
			else kit.insertHTML(doc, pos, html, 0, 0, tag);
			pane.setCaretPosition(pos + doc.getLength() - length);
		} catch (Exception e) {
			throw new RuntimeException("Unable to insert " + html, e);
		}
	}

	private int bodyStart() {
		javax.swing.text.Element root = getDocument().getDefaultRootElement();
		for (int i = 0; i < root.getElementCount(); i++) {
			if ("body".equals(root.getElement(i).getName())) return root.getElement(i).getStartOffset();
		}
		return 0;
	}

	public void clear() {
		setHTMLData("<html><head></head><body></body></html>");
	}

	public void flush() {
		undo.discardAllEdits();
	}

	public void setLicenseKey(String key) {
		licenseKey = key;
	}

	/** Reads &lt;alternateenterkeyaction enabled="true|false"/&gt;; other settings are ignored */
	public void setConfig(String config) throws Exception {
		NodeList nodes = parse(config).getElementsByTagName("alternateenterkeyaction");
		if (nodes.getLength() > 0)
			alternateEnter = "true".equals(((Element) nodes.item(0)).getAttribute("enabled"));
	}

	/** Reads &lt;action id="..." class="..."/&gt; entries: the program's own actions for those ids */
	public void setActionsConfig(String config) throws Exception {
		NodeList nodes = parse(config).getElementsByTagName("action");
		for (int i = 0; i < nodes.getLength(); i++) {
			Element action = (Element) nodes.item(i);
			actionClasses.put(action.getAttribute("id"), action.getAttribute("class"));
		}
	}

	private static org.w3c.dom.Document parse(String xml) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
	}

	public String getFileContents(String url, String encoding) throws Exception {
		InputStream in = new URL(url).openStream();
		try {
			return new String(in.readAllBytes(), encoding);
		} finally {
			in.close();
		}
	}

	public void setDTDBase(String base) {
		dtdBase = base;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public void setReadOnly(boolean readOnly) {
		pane.setEditable(!readOnly);
	}

	public void setShowWYSIWYGAreaOnly(boolean wysiwygOnly) {
	}

	public void setDragAndDropAction(String actionId) {
		dragAndDropAction = actionId;
	}

	public void setRealTimeSpellingEnabled(boolean enabled) {
		realTimeSpelling = enabled;
	}

	public boolean getRealTimeSpellingEnabled() {
		return realTimeSpelling;
	}

	/** Spelling stand-in: no word fails */
	public Object getFailedWordPos() {
		return null;
	}

	public Vector getSuggestionWords(int max) {
		return new Vector();
	}

	boolean hasAction(String actionId) {
		return actionClasses.containsKey(actionId);
	}

	/**
	 * Runs the program's action registered for the id with the values it reads.
	 * @return false if the action cancelled
	 */
	boolean runAction(String actionId, Hashtable data, Action defaultAction, ActionEvent evt) {
		Action action;
		try {
			action = (Action) Class.forName((String) actionClasses.get(actionId)).getDeclaredConstructor().newInstance();
		} catch (Exception e) {
			throw new RuntimeException("Unable to create the action for " + actionId, e);
		}
		action.putValue("ACTIONID", actionId);
		action.putValue("apiobject", this);
		action.putValue("EOPDATA", data);
		action.putValue("defaultaction", defaultAction);
		action.actionPerformed(evt);
		return !Boolean.TRUE.equals(action.getValue("cancelaction"));
	}
}

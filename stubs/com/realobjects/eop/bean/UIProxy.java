/*
 * Stand-in for RealObjects edit-on Pro (com.realobjects.eop.bean.UIProxy), a commercial HTML
 * editor bean that no registry serves. Written from Briteria's calls: does the editor's action
 * ids on the document and reports the state at the caret. SPELLCHECK, AUTOSPELLCHECK and
 * AUTOSPELLCHECKSUGGESTION are a plain stand-in: no spelling is checked.
 */
package com.realobjects.eop.bean;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JColorChooser;
import javax.swing.text.AttributeSet;
import javax.swing.text.Element;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledEditorKit;
import javax.swing.text.html.CSS;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;

public class UIProxy {

	private final EditorBean bean;

	UIProxy(EditorBean bean) {
		this.bean = bean;
	}

	public void doAction(String actionId, ActionEvent evt) throws Exception {
		doAction(actionId, null, evt);
	}

	public void doAction(String actionId, String param, ActionEvent evt) throws Exception {
		if (evt == null) evt = new ActionEvent(bean.pane, ActionEvent.ACTION_PERFORMED, actionId);
		HTMLDocument doc = bean.getDocument();
		int start = bean.pane.getSelectionStart(), end = bean.pane.getSelectionEnd();
		if (actionId.equals("UNDO")) { if (bean.undo.canUndo()) bean.undo.undo(); }
		else if (actionId.equals("REDO")) { if (bean.undo.canRedo()) bean.undo.redo(); }
		else if (actionId.equals("CUT")) bean.pane.cut();
		else if (actionId.equals("COPY")) bean.pane.copy();
		else if (actionId.equals("SELECTALL")) bean.pane.selectAll();
		else if (actionId.equals("BOLD")) run(new StyledEditorKit.BoldAction(), evt);
		else if (actionId.equals("ITALIC")) run(new StyledEditorKit.ItalicAction(), evt);
		else if (actionId.equals("UNDERLINE")) run(new StyledEditorKit.UnderlineAction(), evt);
		else if (actionId.equals("STRIKETHROUGH")) {
			final SimpleAttributeSet a = new SimpleAttributeSet();
			StyleConstants.setStrikeThrough(a, !isSelected(actionId));
			run(new StyledEditorKit.StyledTextAction(actionId) {
				public void actionPerformed(ActionEvent e) {
					setCharacterAttributes(getEditor(e), a, false);
				}
			}, evt);
		}
		else if (actionId.startsWith("ALIGN")) {
			String align = actionId.substring(5).toLowerCase();
			SimpleAttributeSet a = new SimpleAttributeSet();
			doc.getStyleSheet().addCSSAttribute(a, CSS.Attribute.TEXT_ALIGN, align);
			doc.setParagraphAttributes(start, end - start, a, false);
		}
		else if (actionId.equals("INCINDENT") || actionId.equals("DECINDENT")) {
			int margin = indent(paragraphAttributes()) + (actionId.equals("INCINDENT") ? 40 : -40);
			SimpleAttributeSet a = new SimpleAttributeSet();
			doc.getStyleSheet().addCSSAttribute(a, CSS.Attribute.MARGIN_LEFT, Math.max(margin, 0) + "px");
			doc.setParagraphAttributes(start, end - start, a, false);
		}
		else if (actionId.equals("UNORDEREDLIST") || actionId.equals("ORDEREDLIST")) toggleList(actionId.equals("ORDEREDLIST") ? "ol" : "ul");
		else if (actionId.equals("FONTTYPE")) {
			if (param.equals("[Default]")) removeCharacterAttributes(start, end, new Object[] {CSS.Attribute.FONT_FAMILY, HTML.Tag.FONT});
			else run(new StyledEditorKit.FontFamilyAction(param, param), evt);
		}
		else if (actionId.equals("FONTSIZE")) {
			if (param.equals("Normal")) removeCharacterAttributes(start, end, new Object[] {CSS.Attribute.FONT_SIZE, HTML.Tag.FONT});
			else run(new StyledEditorKit.FontSizeAction(param, Integer.parseInt(param)), evt);
		}
		else if (actionId.equals("COLOR")) {
			Color color = JColorChooser.showDialog(bean, "Color", Color.BLACK);
			// the action reads the colour from the event's command
			if (color != null) run(new StyledEditorKit.ForegroundAction("color", color), new ActionEvent(bean.pane, evt.getID(), String.format("#%06x", color.getRGB() & 0xffffff)));
		}
		else if (actionId.equals("CLEAN")) removeCharacterAttributes(start, end, null);
		else if (actionId.equals("LINK") || actionId.equals("LINKPROPERTIES")) link(actionId, evt);
		else if (actionId.equals("IMAGE") || actionId.equals("IMAGEPROPERTIES")) image(actionId, evt);
		else if (actionId.equals("AUTOSPELLCHECK")) bean.setRealTimeSpellingEnabled(!bean.getRealTimeSpellingEnabled());
		bean.fireStateChanged();
	}

	private void run(Action action, ActionEvent evt) {
		action.actionPerformed(new ActionEvent(bean.pane, evt.getID(), evt.getActionCommand()));
	}

	public boolean isEnabled(String actionId) {
		if (actionId.equals("COPY")) return bean.pane.getSelectionStart() != bean.pane.getSelectionEnd();
		if (actionId.equals("SELECTALL")) return true;
		if (!bean.pane.isEditable()) return false;
		if (actionId.equals("UNDO")) return bean.undo.canUndo();
		if (actionId.equals("REDO")) return bean.undo.canRedo();
		if (actionId.equals("CUT")) return bean.pane.getSelectionStart() != bean.pane.getSelectionEnd();
		if (actionId.equals("LINKPROPERTIES")) return linkAttributes() != null;
		if (actionId.equals("IMAGEPROPERTIES")) return imageElement() != null;
		return true;
	}

	public boolean isActionAvailableInContext(String actionId) {
		return isEnabled(actionId);
	}

	public boolean isSelected(String actionId) {
		AttributeSet a = characterAttributes();
		if (actionId.equals("BOLD")) return has(a, HTML.Tag.B, HTML.Tag.STRONG, CSS.Attribute.FONT_WEIGHT, "bold") || StyleConstants.isBold(a);
		if (actionId.equals("ITALIC")) return has(a, HTML.Tag.I, HTML.Tag.EM, CSS.Attribute.FONT_STYLE, "italic") || StyleConstants.isItalic(a);
		if (actionId.equals("UNDERLINE")) return has(a, HTML.Tag.U, HTML.Tag.U, CSS.Attribute.TEXT_DECORATION, "underline") || StyleConstants.isUnderline(a);
		if (actionId.equals("STRIKETHROUGH")) return has(a, HTML.Tag.STRIKE, HTML.Tag.S, CSS.Attribute.TEXT_DECORATION, "line-through") || StyleConstants.isStrikeThrough(a);
		if (actionId.startsWith("ALIGN")) {
			AttributeSet p = paragraphAttributes();
			Object align = p.getAttribute(CSS.Attribute.TEXT_ALIGN);
			if (align == null) align = p.getAttribute(HTML.Attribute.ALIGN);
			if (align == null) align = "left";
			return actionId.substring(5).equalsIgnoreCase(align.toString());
		}
		if (actionId.equals("UNORDEREDLIST")) return listElement("ul") != null;
		if (actionId.equals("ORDEREDLIST")) return listElement("ol") != null;
		if (actionId.equals("AUTOSPELLCHECK")) return bean.getRealTimeSpellingEnabled();
		if (actionId.equals("IMAGE")) return imageElement() != null;
		return false;
	}

	public String getUIState(String actionId) {
		AttributeSet a = characterAttributes();
		if (actionId.equals("FONTTYPE")) {
			Object family = a.getAttribute(CSS.Attribute.FONT_FAMILY);
			return (family == null) ? "[Default]" : family.toString();
		}
		if (actionId.equals("FONTSIZE")) {
			Object size = a.getAttribute(CSS.Attribute.FONT_SIZE);
			return (size == null) ? "0" : size.toString().replaceAll("[^0-9]", "");
		}
		return "";
	}

	private static boolean has(AttributeSet a, HTML.Tag tag, HTML.Tag other, CSS.Attribute css, String value) {
		Object v = a.getAttribute(css);
		return a.isDefined(tag) || a.isDefined(other) || (v != null && v.toString().contains(value));
	}

	private AttributeSet characterAttributes() {
		int pos = Math.max(bean.pane.getSelectionStart() - (bean.pane.getSelectionStart() == bean.pane.getSelectionEnd() ? 1 : 0), 0);
		return bean.getDocument().getCharacterElement(pos).getAttributes();
	}

	private AttributeSet paragraphAttributes() {
		return bean.getDocument().getParagraphElement(bean.pane.getCaretPosition()).getAttributes();
	}

	private static int indent(AttributeSet p) {
		Object margin = p.getAttribute(CSS.Attribute.MARGIN_LEFT);
		return (margin == null) ? 0 : Integer.parseInt(margin.toString().replaceAll("[^0-9]", ""));
	}

	private Element listElement(String name) {
		for (Element e = bean.getDocument().getParagraphElement(bean.pane.getCaretPosition()); e != null; e = e.getParentElement()) {
			if (e.getName().equals(name)) return e;
		}
		return null;
	}

	private Element imageElement() {
		HTMLDocument doc = bean.getDocument();
		int pos = bean.pane.getSelectionStart();
		for (int i = pos; i >= Math.max(pos - 1, 0); i--) {
			Element e = doc.getCharacterElement(i);
			if (e.getAttributes().getAttribute(javax.swing.text.StyleConstants.NameAttribute) == HTML.Tag.IMG) return e;
		}
		return null;
	}

	private AttributeSet linkAttributes() {
		return (AttributeSet) characterAttributes().getAttribute(HTML.Tag.A);
	}

	/** Turns the paragraph at the caret into a list item of that kind, or a list item back into a paragraph */
	private void toggleList(String name) throws Exception {
		HTMLDocument doc = bean.getDocument();
		Element list = listElement(name);
		Element paragraph = doc.getParagraphElement(bean.pane.getCaretPosition());
		String text = escape(doc.getText(paragraph.getStartOffset(), paragraph.getEndOffset() - paragraph.getStartOffset()).trim());
		if (list != null) doc.setOuterHTML(list, "<p>" + text + "</p>");
		else doc.setOuterHTML(paragraph, "<" + name + "><li>" + text + "</li></" + name + ">");
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/** Removes inline formatting (all of it, or the given attributes) from the selection; links and images stay */
	private void removeCharacterAttributes(int start, int end, Object[] names) {
		HTMLDocument doc = bean.getDocument();
		int pos = start;
		while (pos < end) {
			Element e = doc.getCharacterElement(pos);
			int runEnd = Math.min(e.getEndOffset(), end);
			AttributeSet a = e.getAttributes();
			MutableAttributeSet kept = new SimpleAttributeSet();
			for (Enumeration keys = a.getAttributeNames(); keys.hasMoreElements();) {
				Object key = keys.nextElement();
				boolean remove = (names == null) ? !(key == StyleConstants.NameAttribute || key == HTML.Tag.A || key instanceof HTML.Attribute)
						: java.util.Arrays.asList(names).contains(key);
				if (!remove) kept.addAttribute(key, a.getAttribute(key));
			}
			doc.setCharacterAttributes(pos, runEnd - pos, kept, true);
			pos = runEnd;
		}
	}

	private void link(String actionId, ActionEvent evt) throws Exception {
		HTMLDocument doc = bean.getDocument();
		int start = bean.pane.getSelectionStart(), end = bean.pane.getSelectionEnd();
		AttributeSet current = linkAttributes();
		Hashtable attributes = new Hashtable();
		if (actionId.equals("LINKPROPERTIES") && current != null) {
			Element run = doc.getCharacterElement(Math.max(start - 1, 0));
			start = run.getStartOffset();
			end = run.getEndOffset();
			Object href = current.getAttribute(HTML.Attribute.HREF);
			if (href != null) attributes.put("href", href.toString());
		}
		if (!bean.hasAction(actionId) || !runAction(actionId, attributes, evt)) return;
		String href = (String) attributes.get("href");
		if (href == null || href.length() == 0) return;
		if (start == end) {
			bean.insertHTMLData("<a href=\"" + escape(href) + "\">" + escape(href) + "</a>");
			return;
		}
		SimpleAttributeSet a = new SimpleAttributeSet();
		a.addAttribute(HTML.Attribute.HREF, href);
		SimpleAttributeSet tag = new SimpleAttributeSet();
		tag.addAttribute(HTML.Tag.A, a);
		doc.setCharacterAttributes(start, end - start, tag, false);
	}

	private void image(String actionId, ActionEvent evt) throws Exception {
		HTMLDocument doc = bean.getDocument();
		Element img = actionId.equals("IMAGEPROPERTIES") ? imageElement() : null;
		Hashtable attributes = new Hashtable();
		if (img != null) {
			AttributeSet a = img.getAttributes();
			for (Enumeration keys = a.getAttributeNames(); keys.hasMoreElements();) {
				Object key = keys.nextElement();
				if (key instanceof HTML.Attribute) attributes.put(key.toString(), a.getAttribute(key).toString());
			}
		}
		if (!bean.hasAction(actionId) || !runAction(actionId, attributes, evt)) return;
		StringBuffer html = new StringBuffer("<img");
		for (Enumeration keys = attributes.keys(); keys.hasMoreElements();) {
			String key = (String) keys.nextElement();
			html.append(' ').append(key).append("=\"").append(escape(attributes.get(key).toString()).replace("\"", "&quot;")).append('"');
		}
		html.append(">");
		if (img != null) {
			bean.pane.select(img.getStartOffset(), img.getEndOffset());
		}
		bean.insertHTMLData(html.toString());
	}

	private boolean runAction(final String actionId, Hashtable attributes, ActionEvent evt) {
		Hashtable data = new Hashtable();
		data.put("attributes", attributes);
		return bean.runAction(actionId, data, new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
			}
		}, evt);
	}
}

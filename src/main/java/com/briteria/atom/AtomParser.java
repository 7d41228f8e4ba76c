/*
 * Turns an Atom feed into a list of entry objects using SAX callbacks. The constructor builds the
 * parser once, and parse pushes a stream through this handler. The start, end and character
 * callbacks share mutable fields: the current element's text, the entry being filled, the pending
 * author, and the type attribute of the open title, summary or content element. While that type is
 * XHTML, nested tags are rebuilt as markup into the text instead of being read as feed structure.
 * Finished entries are appended to the list from getAtomEntryList, which keeps growing across
 * parse calls on the same instance.
 */
package com.briteria.atom;

import com.briteria.util.EscapeCharacters;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class AtomParser extends DefaultHandler {

	private SAXParser parser;

	/**
	 * Text of the current element. It is reset at each start tag outside XHTML mode, and extended
	 * by characters and, in XHTML mode, by rebuilt tags.
	 */
	String elementValue = null;

	AtomEntry entry = null;
	Vector list = new Vector();
	/**
	 * Name, email and uri are written into this object as their elements end. When author ends, it
	 * is added to the entry and replaced by a fresh person.
	 */
	AtomPerson atomPerson = new AtomPerson("", "", "");
	AtomCategory atomCategory = null;

	/**
	 * Type attribute of the open title, summary or content element. A value of "XHTML" in any case
	 * turns on markup capture. It is cleared when those elements end.
	 */
	String typeAttribute = "";

	public AtomParser() {
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// keep feeds from pulling in external entities or DTDs
			try {
				// If any setFeature call throws, the remaining calls are skipped, but parser
				// creation still goes ahead.
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			} catch (ParserConfigurationException pce) {
			} catch (SAXException e) {
			}
			parser = factory.newSAXParser();
		} catch (FactoryConfigurationError fce) {
		} catch (ParserConfigurationException pce) {
		} catch (SAXException e) {
		}
	}

	public Vector getAtomEntryList() {
		return list;
	}

	/**
	 * Parse and I/O errors are printed, not rethrown, so entries completed before the failure stay
	 * in the list.
	 */
	public void parse(InputStream i) {
		try {
			parser.parse(i, this);
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void characters(char[] ch, int start, int length)
			throws SAXException {
		super.characters(ch, start, length);
		String text = new String(ch, start, length);
		// One text node can arrive in several calls, so chunks are appended. In XHTML mode the
		// text is escaped so it stays literal beside the rebuilt tags.
		elementValue = elementValue + ("XHTML".equalsIgnoreCase(typeAttribute) ? EscapeCharacters.forHTMLTag(text) : text);

	}

	public void endDocument() throws SAXException {
		super.endDocument();
	}

	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		super.endElement(uri, localName, qName);

		// Content is handled before the closing-tag step below. That clears typeAttribute, so
		// content's own end tag is not appended to its value.
		if ((qName).equalsIgnoreCase("CONTENT")) {
			entry.setContent(new AtomTextEntryContent(typeAttribute,
					elementValue));
			typeAttribute = "";
		}
		// Writes closing tags of nested XHTML elements back into the text, so inside XHTML content
		// an end p adds "</p>". Title and summary are excluded because their own end tag reaches
		// this point while the type is still set.
		if ("XHTML".equalsIgnoreCase(typeAttribute) && !qName.equalsIgnoreCase("TITLE") && !qName.equalsIgnoreCase("SUMMARY"))
			elementValue = elementValue + "</" + qName + ">";
		// Clearing the entry after storing it keeps later feed-level elements out of any entry.
		if ((qName).equalsIgnoreCase("ENTRY")) {
			list.add(entry);
			entry = null;

		}

		// Only elements inside an entry are applied; feed-level title, updated or id are ignored.
		if (entry != null) {
			if ((qName).equalsIgnoreCase("PUBLISHED")) {
				try {
					entry.setPublished(new AtomDate(elementValue));
				} catch (AtomDateException e) {
					e.printStackTrace();
				}
			}

			if ((qName).equalsIgnoreCase("UPDATED")) {
				try {
					entry.setUpdated(new AtomDate(elementValue));
				} catch (AtomDateException e) {
					e.printStackTrace();
				}
			}
			if ((qName).equalsIgnoreCase("TITLE")) {
				entry.setTitle(new AtomText(typeAttribute, elementValue));
				typeAttribute = "";
			}
			if ((qName).equalsIgnoreCase("SUMMARY")) {
				entry.setSummary(new AtomText(typeAttribute, elementValue));
				typeAttribute = "";
			}

			if ((qName).equalsIgnoreCase("CATEGORY"))
				atomCategory = null;

			if ((qName).equalsIgnoreCase("NAME"))
				atomPerson.setName(elementValue);

			if ((qName).equalsIgnoreCase("EMAIL"))
				atomPerson.setEmail(elementValue);

			if ((qName).equalsIgnoreCase("URI"))
				atomPerson.setUri(elementValue);

			// Name, email and uri are matched by tag name alone, so the same elements anywhere in
			// the entry also fill the pending person.
			if ((qName).equalsIgnoreCase("AUTHOR")) {
				entry.addAuthor(atomPerson);
				atomPerson = new AtomPerson("", "", "");
			}
			if ((qName).equalsIgnoreCase("ID"))
				entry.setId(elementValue);
		}

	}

	public void setDocumentLocator(Locator locator) {
		super.setDocumentLocator(locator);
	}

	public void startDocument() throws SAXException {
		super.startDocument();
	}

	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);

		// In XHTML mode the start tag is rebuilt with escaped attribute values, so an a with href
		// x becomes "<a href=\"x\">", and no entry structure is read.
		if ("XHTML".equalsIgnoreCase(typeAttribute)) {
			String eName = localName;
			if ("".equals(eName))
				eName = qName;
			elementValue = elementValue + "<" + eName;

			if (attributes != null) {
				for (int i = 0; i < attributes.getLength(); i++) {
					String aName = attributes.getLocalName(i);
					if ("".equals(aName))
						aName = attributes.getQName(i);
					elementValue = elementValue + " " + aName + "=\""
							+ EscapeCharacters.forHTMLTag(attributes.getValue(i)) + "\"";
				}
			}
			elementValue = elementValue + ">";
		} else {
			// Resetting here makes each element's value hold only its own text.
			elementValue = "";

			if ((qName).equalsIgnoreCase("ENTRY")) {
				entry = new AtomEntry();
			}

			if ((qName).equalsIgnoreCase("TITLE")) {
				// getValue gives null when the attribute is absent, and null never equals "XHTML",
				// so plain-text handling applies.
				typeAttribute = attributes.getValue("type");
			}

			if ((qName).equalsIgnoreCase("SUMMARY")) {
				typeAttribute = attributes.getValue("type");
			}

			if ((qName).equalsIgnoreCase("CATEGORY")) {
				atomCategory = new AtomCategory(attributes.getValue("term"));
				atomCategory.setScheme(attributes.getValue("scheme"));
				if (entry != null)
					entry.addCategory(atomCategory);
			}

			// Only a link with rel "edit" sets the entry's base.
			if ((qName).equalsIgnoreCase("LINK")) {
				String ref = attributes.getValue("rel");
				if (ref != null && ref.equalsIgnoreCase("edit"))
					entry.setBase(attributes.getValue("href"));
			}

			if ((qName).equalsIgnoreCase("Content"))
				typeAttribute = attributes.getValue("type");
		}

	}

}

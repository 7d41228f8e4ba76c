/*
 * Collects every category element under a categories element of a parsed XML stream into a list of
 * AtomCategory objects. The constructor builds a SAX parser once, and parse feeds the stream
 * through it with this object as the handler. Only startElement does real work; the other
 * callbacks just defer to DefaultHandler. The scheme of the enclosing categories element is kept
 * in a field and used for any category that lacks its own scheme. After parse returns,
 * getCategoryList holds the result.
 */
package com.briteria.atom;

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

/**
 * Parses an <app:categories> element of an AtomPub document
 *
 */
public class AtomCategoryParser extends DefaultHandler
{
	private SAXParser parser;
	/**
	 * Results accumulate here across calls to parse on the same instance, because nothing clears
	 * the list before a new document.
	 */
	Vector list = new Vector();
	AtomCategory atomCategory = null;
	/**
	 * This stays null until a categories element is seen, and category elements met before then
	 * are ignored. Nothing resets it at the end of that element, so it carries over to any later
	 * category elements.
	 */
	String categoryScheme = null;
	
	public AtomCategoryParser()
	{
		try
		{
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// keep external entities and DTDs out of parsed documents
			try
			{
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			}
			catch (ParserConfigurationException e)
			{
				
			}
			catch (SAXException e)
			{
				
			}
			this.parser = factory.newSAXParser();
		}
		catch (FactoryConfigurationError e)
		{
			
		}
		catch (ParserConfigurationException e)
		{
			
		}
		catch (SAXException e)
		{
			
		}
	}
		
	/**
	 * Returns null after a parse that failed with a SAX or I/O error. Otherwise it returns every
	 * category found so far.
	 */
	public Vector getCategoryList()
	{
		return list;
	}
	
	public void parse(InputStream is)
	{
		try
		{
			parser.parse(is, this);
		}
		catch (SAXException e)
		{
			e.printStackTrace();
			// A failed parse drops any categories already collected, so callers can test for null
			// to detect failure.
			this.list = null;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			this.list = null;
		}		
	}
	
	public void characters(char[] ch, int start, int length)
			throws SAXException
	{
		super.characters(ch, start, length);
	}
	
	public void endDocument() throws SAXException
	{
		super.endDocument();
	}
	
	public void endElement(String uri, String localName, String qName)
			throws SAXException
	{
		super.endElement(uri, localName, qName);
	}

	public void setDocumentLocator(Locator locator)
	{
		super.setDocumentLocator(locator);
	}
	
	public void startDocument() throws SAXException
	{
		super.startDocument();
	}
	
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException
	{
		super.startElement(uri, localName, qName, attributes);
		
		// set the global parent categoryScheme
		if (qName.equalsIgnoreCase("app:categories") || qName.equalsIgnoreCase("categories"))
		{
			// The unprefixed scheme attribute takes priority over the app:scheme attribute.
			String catScheme = attributes.getValue("scheme");
			if (catScheme == null)
				catScheme = attributes.getValue("app:scheme");
			// An empty string marks that a categories element has started even when it names no
			// scheme. This is what lets the null check below pass.
			if (catScheme == null)
				catScheme = "";
			this.categoryScheme = catScheme;
		}
		
		// Element names are compared by qName and case-insensitively, so only the exact prefixes
		// shown match. For example, `<app:categories scheme="s"><category
		// term="a"/></app:categories>` yields one category with term a, scheme s and a null label.
		if (this.categoryScheme != null)
		{
			if (qName.equalsIgnoreCase("category"))
			{
				this.atomCategory = new AtomCategory(attributes.getValue("term"));
				// The category's own scheme attribute overrides the inherited one. When neither
				// exists, the scheme becomes the empty string.
				this.atomCategory.setScheme(attributes.getValue("scheme") != null ? attributes.getValue("scheme") : this.categoryScheme);
				this.atomCategory.setLabel(attributes.getValue("label"));
				this.list.add(this.atomCategory);
				// Each category is complete at its start tag, so the field is cleared right away
				// and nothing is built across callbacks.
				this.atomCategory = null;
			}
			if (qName.equalsIgnoreCase("atom:category"))
			{
				// For the atom-prefixed form, the prefixed attribute names atom:term and
				// atom:label win over the plain names. The scheme is still read only from the
				// plain scheme attribute.
				String term = attributes.getValue("atom:term");
				if (term == null)
					term = attributes.getValue("term");
				
				this.atomCategory = new AtomCategory(term);
				this.atomCategory.setScheme(attributes.getValue("scheme") != null ? attributes.getValue("scheme") : this.categoryScheme);
				String label;
				label = attributes.getValue("atom:label");
				if (label == null)
					label = attributes.getValue("label");
				this.atomCategory.setLabel(label);
				this.list.add(this.atomCategory);
				this.atomCategory = null;
			}
		}
	}
	
}

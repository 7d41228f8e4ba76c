/*
 * Checks the Atom classes in both directions: parsing entries, feeds and category documents from
 * UTF-8 bytes, reading timestamps, and writing entries and feeds as XML text whose exact spacing
 * the assertions fix.
 */
package com.briteria.atom;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.util.Date;

import org.junit.Test;

public class AtomTest {

	/**
	 * Returns the parser itself, so each test reads the entries it collected.
	 */
	private static AtomParser parse(String xml) throws Exception {
		AtomParser parser = new AtomParser();
		parser.parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
		return parser;
	}

	@Test
	public void parsesAnEntry() throws Exception {
		AtomParser parser = parse("<?xml version=\"1.0\"?><entry xmlns=\"http://www.w3.org/2005/Atom\">"
				+ "<id>urn:post:1</id><title type=\"text\">Hello</title>"
				+ "<link rel=\"alternate\" href=\"http://blog/1\"/><link rel=\"edit\" href=\"http://blog/atom/1\"/>"
				+ "<published>2026-01-02T03:04:05Z</published><updated>2026-01-03T03:04:05Z</updated>"
				+ "<category term=\"news\"/><author><name>Ann</name><email>ann@example.org</email></author>"
				+ "<content type=\"html\">&lt;p&gt;Body&lt;/p&gt;</content></entry>");
		assertEquals(1, parser.getAtomEntryList().size());
		AtomEntry entry = (AtomEntry) parser.getAtomEntryList().get(0);
		assertEquals("urn:post:1", entry.getId());
		assertEquals("Hello", entry.getTitle().getContent());
		assertEquals("html", entry.getContent().getType());
		// The html content arrives escaped in the XML and comes back unescaped once.
		assertEquals("<p>Body</p>", entry.getContent().getContent());
		// The base is the edit link's href, not the alternate one.
		assertEquals("http://blog/atom/1", entry.getBase());
		// The published stamp falls on day 2 of its month and the updated one on day 3.
		assertEquals(1, entry.getPublished().getMday() - 1);
		assertEquals(3, entry.getUpdated().getMday());
		AtomCategory category = (AtomCategory) entry.getCategories().next();
		assertEquals("news", category.getTerm());
		AtomPerson author = (AtomPerson) entry.getAuthors().next();
		assertEquals("Ann", author.getName());
		assertEquals("ann@example.org", author.getEmail());
	}

	@Test
	public void parsesAFeedKeepingXhtmlMarkup() throws Exception {
		AtomParser parser = parse("<feed xmlns=\"http://www.w3.org/2005/Atom\"><title>Blog</title>"
				+ "<entry><id>a</id><title>First</title><updated>2026-01-01T00:00:00Z</updated>"
				+ "<content type=\"xhtml\"><div><p>Hi <b>there</b></p></div></content></entry>"
				+ "<entry><id>b</id><title>Second</title><updated>2026-01-01T00:00:00Z</updated></entry></feed>");
		// The feed's own title is not counted; only its two entries are.
		assertEquals(2, parser.getAtomEntryList().size());
		AtomEntry first = (AtomEntry) parser.getAtomEntryList().get(0);
		// Xhtml content keeps its markup, wrapping div included.
		assertEquals("<div><p>Hi <b>there</b></p></div>", first.getContent().getContent());
		assertEquals("Second", ((AtomEntry) parser.getAtomEntryList().get(1)).getTitle().getContent());
	}

	@Test
	public void readsDatesWithOffsetsAndFractions() throws Exception {
		Date utc = new AtomDate("2026-05-06T07:08:09Z").toDate();
		// Each stamp names the same instant: 09:08:09 at +02:00 is 07:08:09 after taking two hours
		// off, 04:38:09 at -02:30 gains two and a half hours, and 06:38:09 at -00:30 gains half an
		// hour.
		assertEquals(utc, new AtomDate("2026-05-06T09:08:09+02:00").toDate());
		assertEquals(utc, new AtomDate("2026-05-06T04:38:09-02:30").toDate());
		assertEquals(utc, new AtomDate("2026-05-06T06:38:09-00:30").toDate());
		AtomDate fraction = new AtomDate("2026-05-06T07:08:09.25Z");
		// The digits after the point are read as the whole number 25.
		assertEquals(25, fraction.getSecfrac());
		try {
			// Slashes in place of hyphens make the constructor throw AtomDateException.
			new AtomDate("2026/05/06T07:08:09Z");
			fail("a bad character is refused");
		} catch (AtomDateException expected) {
		}
		try {
			// A stamp without seconds or zone is refused the same way.
			new AtomDate("2026-05-06T07:08");
			fail("a truncated stamp is refused");
		} catch (AtomDateException expected) {
		}
	}

	@Test
	public void writesAnEntryAsAtomApiSendsIt() throws Exception {
		AtomEntry entry = new AtomEntry("urn:post:2", new AtomText("html", "A & B"), new AtomDate("2026-05-06T07:08:09Z"));
		entry.setContent(new AtomTextEntryContent("html", "&lt;p&gt;x&lt;/p&gt;"));
		entry.addCategory(new AtomCategory("news"));
		entry.addAuthor(new AtomPerson("Ann", "", ""));
		entry.addLink(new AtomLink("http://blog/atom"));
		String xml = entry.getContentString();
		// Attribute strings end with a space, as AtomText appends one after the type, hence the
		// space before the closing bracket; the title's ampersand is written as given.
		assertTrue(xml, xml.contains("<title type=\"html\" >A & B</title>"));
		// Content already escaped is written unchanged.
		assertTrue(xml, xml.contains("<content type=\"html\" >&lt;p&gt;x&lt;/p&gt;</content>"));
		assertTrue(xml, xml.contains("<category term=\"news\""));
		assertTrue(xml, xml.contains("<id>urn:post:2</id>"));
		assertTrue(xml, xml.contains("<link href=\"http://blog/atom\""));
		assertTrue(xml, xml.contains("<name>Ann</name>"));
	}

	@Test
	public void parsesFeedCategoriesSchemesAndXhtmlTextAsSent() throws Exception {
		AtomParser parser = parse("<feed xmlns=\"http://www.w3.org/2005/Atom\"><title>Blog</title><category term=\"blog\"/>"
				+ "<entry><id>c</id><updated>2026-01-01T00:00:00Z</updated><title type=\"xhtml\"><div>A <b>bold</b> title</div></title>"
				+ "<category term=\"news\" scheme=\"http://blog/tags\"/>"
				+ "<content type=\"xhtml\"><div title=\"a &lt; b\">Tom &amp; Jerry &lt;3</div></content></entry></feed>");
		AtomEntry entry = (AtomEntry) parser.getAtomEntryList().get(0);
		// An xhtml title keeps its markup as the content does.
		assertEquals("<div>A <b>bold</b> title</div>", entry.getTitle().getContent());
		AtomCategory category = (AtomCategory) entry.getCategories().next();
		assertEquals("news", category.getTerm());
		assertEquals("http://blog/tags", category.getScheme());
		// Escaped characters inside xhtml, in text and attributes alike, come back still escaped.
		assertEquals("<div title=\"a &lt; b\">Tom &amp; Jerry &lt;3</div>", entry.getContent().getContent());
	}

	@Test
	public void aCategoryKeepsItsOwnScheme() throws Exception {
		AtomCategoryParser parser = new AtomCategoryParser();
		parser.parse(new ByteArrayInputStream(("<app:categories xmlns:app=\"http://www.w3.org/2007/app\" scheme=\"http://blog/cats\">"
				+ "<category term=\"News\"/><category term=\"Tags\" scheme=\"http://blog/tags\"/></app:categories>").getBytes("UTF-8")));
		// A category without a scheme takes the one on the categories element; one with its own
		// keeps it.
		assertEquals("http://blog/cats", ((AtomCategory) parser.getCategoryList().get(0)).getScheme());
		assertEquals("http://blog/tags", ((AtomCategory) parser.getCategoryList().get(1)).getScheme());
	}

	@Test
	public void writesEntriesAndFeedsWithoutOptionalPartsAndWithXmlAttributes() throws Exception {
		AtomEntry entry = new AtomEntry("urn:post:3", new AtomText("text", "No author"), new AtomDate("2026-05-06T07:08:09Z"));
		entry.setLang("en");
		entry.setBase("http://blog/");
		String xml = entry.toString("entry");
		// toString writes xml:base before xml:lang, each followed by a space.
		assertTrue(xml, xml.startsWith("<entry xml:base=\"http://blog/\" xml:lang=\"en\" >"));
		assertTrue(xml, xml.contains("<title type=\"text\" >No author</title>"));
		// A feed is written with just an id, title, updated stamp and one link.
		AtomFeed feed = new AtomFeed("urn:feed", new AtomText("text", "Blog"), new AtomDate("2026-05-06T07:08:09Z"));
		feed.addLink(new AtomLink("http://blog/"));
		assertTrue(feed.getContentString().contains("<id>urn:feed</id>"));
	}
}

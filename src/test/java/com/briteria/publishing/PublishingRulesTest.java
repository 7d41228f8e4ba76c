/*
 * Checks rules of the publishing layer that need no running application. These cover how platform
 * names and ids map to APIs and endpoints, which operations each API refuses, line-break and
 * time-zone conversions, platform discovery, the LiveJournal challenge answer and image type
 * sniffing. The network tests start a JDK HttpServer on a free loopback port with a handler that
 * answers fixed bodies, most of them through serve and reply. Each stops its server in a finally
 * block, so a failed assertion does not leave the port bound. The time-zone test replaces the
 * global BriteriaApp.preferences; the other tests build their own objects.
 */
package com.briteria.publishing;

import static org.junit.Assert.*;

import com.briteria.BriteriaApp;
import com.briteria.data.Blog;
import com.briteria.data.BlogPost;
import com.briteria.data.Category;
import com.briteria.data.Preferences;
import com.briteria.publishing.xmlrpc.BlogOperationException;
import com.briteria.publishing.xmlrpc.BlogOperationNotSupportedException;
import com.briteria.publishing.xmlrpc.BlogOperations;
import com.briteria.publishing.xmlrpc.LiveJournalAPI;
import com.briteria.publishing.xmlrpc.MovableTypeApi;
import com.briteria.util.ImageInfo;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Date;
import java.util.HexFormat;
import java.util.List;

import org.junit.Test;

public class PublishingRulesTest {

	@Test
	public void mapsPlatformsToApisAndEndpoints() throws Exception {
		// fromString accepts a generator string, a blogspot address or a platform word, and
		// returns UNKNOWN for an address it cannot place.
		assertEquals(BlogPlatforms.WORDPRESS, BlogPlatforms.fromString("WordPress 6.1"));
		assertEquals(BlogPlatforms.BLOGGER2, BlogPlatforms.fromString("http://me.blogspot.com/"));
		assertEquals(BlogPlatforms.ATOM, BlogPlatforms.fromString("atom"));
		assertEquals(BlogPlatforms.UNKNOWN, BlogPlatforms.fromString("http://localhost/plain/"));
		// getApi maps a hosted platform to the API it speaks; an id outside its table, such as 99,
		// gives -1 rather than an exception.
		assertEquals(BlogPlatforms.MOVABLETYPE, BlogPlatforms.getApi(BlogPlatforms.TYPEPAD));
		assertEquals(BlogPlatforms.METAWEBLOG, BlogPlatforms.getApi(BlogPlatforms.MSN));
		assertEquals(BlogPlatforms.LIVEJOURNAL, BlogPlatforms.getApi(BlogPlatforms.LIVEJOURNAL));
		assertEquals(-1, BlogPlatforms.getApi(99));
		assertTrue(BlogPlatforms.supportsFileUploads(BlogPlatforms.WORDPRESS));
		assertTrue(BlogPlatforms.supportsFileUploads(BlogPlatforms.ATOM));
		assertFalse(BlogPlatforms.supportsFileUploads(BlogPlatforms.BLOGGER));
		assertFalse(BlogPlatforms.supportsFileUploads(BlogPlatforms.LIVEJOURNAL));
		URL root = new URL("http://localhost/blog/");
		// WordPress's default endpoint is the root with xmlrpc.php appended, while Atom uses the
		// root address as it is.
		assertEquals("http://localhost/blog/xmlrpc.php", BlogPlatforms.getDefaultEndpointPath(BlogPlatforms.WORDPRESS, root));
		assertEquals("http://localhost/blog/", BlogPlatforms.getDefaultEndpointPath(BlogPlatforms.ATOM, root));
	}

	@Test
	public void smartBlogApiRefusesWhatAPlatformLacks() throws Exception {
		try {
			// DAIRYLAND + 90 is not expected to be any platform id, so the constructor itself
			// throws rather than a later call.
			new SmartBlogApi(BlogPlatforms.DAIRYLAND + 90, new URL("http://localhost/"));
			fail("an unknown platform is refused");
		} catch (BlogPlatformNotSupportedException expected) {
		}
		// Nothing is expected to answer on port 1, so each call below must be refused as
		// unsupported before it needs the network.
		URL url = new URL("http://localhost:1/");
		assertRefused(new Runnable2() { public void run() throws Exception {
			new SmartBlogApi(BlogPlatforms.BLOGGER, url).GetRecentPosts("1", "u", "p", 5); } });
		assertRefused(new Runnable2() { public void run() throws Exception {
			new SmartBlogApi(BlogPlatforms.LIVEJOURNAL, url).GetCategories("1", "u", "p"); } });
		assertRefused(new Runnable2() { public void run() throws Exception {
			new SmartBlogApi(BlogPlatforms.BLOGGER2, url).NewMediaObject("1", "u", "p", null); } });
		assertRefused(new Runnable2() { public void run() throws Exception {
			new SmartBlogApi(BlogPlatforms.METAWEBLOG, url).getPostCategories("1", "u", "p"); } });
	}

	/**
	 * Like Runnable, but run may throw checked exceptions, so the anonymous classes can call API
	 * methods that declare them.
	 */
	interface Runnable2 {
		void run() throws Exception;
	}

	/**
	 * Passes only when call throws BlogOperationNotSupportedException. If the call returns, fail
	 * raises an AssertionError that this catch does not take. Any other exception also propagates
	 * and fails the test.
	 */
	private static void assertRefused(Runnable2 call) throws Exception {
		try {
			call.run();
			fail("refused as not supported");
		} catch (BlogOperationNotSupportedException expected) {
		}
	}

	@Test
	public void convertsLineBreaks() {
		// nl2br keeps the newline after the inserted tag. br2nl turns both <br /> and <br> into
		// newlines and drops paragraph tags, leaving a blank line between two paragraphs and one
		// newline at the end.
		assertEquals("a<br />\nb", BlogUtil.nl2br("a\nb"));
		assertEquals("a\nb\n", BlogUtil.br2nl("a<br />b<br>"));
		assertEquals("one\n\ntwo\n", BlogUtil.br2nl("<p>one</p><p>two</p>"));
	}

	@Test
	public void shiftsServerDatesByTheBlogOrPreferredTimeZone() {
		// BriteriaApp.preferences is global, so this test installs fresh preferences in which only
		// the time zone is set.
		BriteriaApp.preferences = new Preferences();
		BriteriaApp.preferences.startBatchSave();
		BriteriaApp.preferences.setPreference(Preferences.TIMEZONE, "GMT+03:00");
		Blog blog = new Blog();
		blog.setPlatform(BlogPlatforms.WORDPRESS);
		// Worked example: with no blog zone, the preferred GMT+03:00 applies, so a server time of
		// 10 h since the epoch becomes 7 h (10 minus 3).
		Date date = new Date(10 * 3600000L);
		BlogUtil.adjustTimezoneFromServer(blog, date);
		assertEquals(7 * 3600000L, date.getTime());
		// A blog's own zone wins over the preference: GMT-01:00 moves the 7 h value one hour
		// later, to 8 h.
		blog.setTimeZone("GMT-01:00");
		BlogUtil.adjustTimezoneFromServer(blog, date);
		assertEquals(8 * 3600000L, date.getTime());
		// For an Atom blog the date is left at 8 h even with a zone set.
		blog.setPlatform(BlogPlatforms.ATOM);
		BlogUtil.adjustTimezoneFromServer(blog, date);
		assertEquals(8 * 3600000L, date.getTime());
	}

	@Test
	public void discoversByGeneratorOrFindsNothing() throws Exception {
		// Pages under /generated/ carry a WordPress generator meta tag, and every rsd.xml request
		// gets 404, so the generator tag is the only hint the server gives.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			byte[] page = ("<html><head>" + (path.startsWith("/generated/") ? "<meta name=\"generator\" content=\"WordPress 6.1\">" : "")
					+ "<title>t</title></head><body>x</body></html>").getBytes("UTF-8");
			exchange.sendResponseHeaders(path.endsWith("rsd.xml") ? 404 : 200, page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		server.start();
		try {
			String base = "http://127.0.0.1:" + server.getAddress().getPort();
			// discoverBlogPlatform returns an array with the platform in slot 0 and an endpoint in
			// slot 2; the endpoint stays null when only the generator was found.
			Object[] found = BlogUtil.discoverBlogPlatform(base + "/generated/");
			assertEquals(BlogPlatforms.WORDPRESS, ((Integer) found[0]).intValue());
			assertNull(found[2]);
			// With no hint at all, both numeric slots are -1 and the endpoint is null, rather than
			// an exception.
			Object[] nothing = BlogUtil.discoverBlogPlatform(base + "/plain/");
			assertEquals(-1, ((Integer) nothing[0]).intValue());
			assertEquals(-1, ((Integer) nothing[1]).intValue());
			assertNull(nothing[2]);
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void answersTheLiveJournalChallenge() throws Exception {
		// The expected answer is computed independently: the hex MD5 of the challenge followed by
		// the hex MD5 of the password.
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		String passwordHash = HexFormat.of().formatHex(md5.digest("secret".getBytes("UTF-8")));
		String expected = HexFormat.of().formatHex(md5.digest(("c0ffee" + passwordHash).getBytes("UTF-8")));
		assertEquals(expected, new LiveJournalAPI(new URL("http://localhost/")).getAuthResponse("c0ffee", "secret"));
	}

	@Test
	public void tellsImageTypesFromTheirFirstBytes() {
		// Only the leading bytes decide the type; plain text gives null through the type helper.
		assertEquals("image/png", type(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 0}));
		assertEquals("image/jpeg", type(new byte[] {(byte) 0xff, (byte) 0xd8, (byte) 0xff, (byte) 0xe0}));
		assertEquals("image/gif", type("GIF89a....".getBytes()));
		assertNull(type("just some text".getBytes()));
	}

	/**
	 * Returns the MIME type when ImageInfo.check recognizes the stream, and null otherwise.
	 */
	private static String type(byte[] bytes) {
		ImageInfo info = new ImageInfo();
		info.setInput(new ByteArrayInputStream(bytes));
		return info.check() ? info.getMimeType() : null;
	}

	/** Starts a local server on any free port */
	private static HttpServer serve(HttpHandler handler) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", handler);
		server.start();
		return server;
	}

	private static void reply(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes("UTF-8");
		// An empty body is sent with length -1, which HttpServer takes as no response body; a
		// length of 0 would instead mean a chunked body.
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	@Test
	public void discoversPagesBehindALoginAndRelativeRsdLinksAndKeepsAnAddressError() throws Exception {
		// /private/ answers 401 with a Basic challenge until the Authorization header carries
		// ann:secret. /blog links its RSD by a relative href, /blog/rsd.xml holds the RSD
		// document, and every other path gets 404.
		HttpServer server = serve(exchange -> {
			String path = exchange.getRequestURI().getPath();
			String login = "Basic " + Base64.getEncoder().encodeToString("ann:secret".getBytes("UTF-8"));
			if (path.equals("/private/") && !login.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
				exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"blog\"");
				reply(exchange, 401, "");
			} else if (path.equals("/private/")) {
				reply(exchange, 200, "<html><head><meta name=\"generator\" content=\"WordPress 6.1\"></head><body>x</body></html>");
			} else if (path.equals("/blog")) {
				reply(exchange, 200, "<html><head><link rel=\"EditURI\" href=\"rsd.xml\"></head><body>x</body></html>");
			} else if (path.equals("/blog/rsd.xml")) {
				reply(exchange, 200, "<rsd version=\"1.0\"><service><engineName>WordPress</engineName><apis>"
						+ "<api name=\"MovableType\" preferred=\"true\" apiLink=\"http://127.0.0.1/blog/xmlrpc.php\"/></apis></service></rsd>");
			} else {
				reply(exchange, 404, "");
			}
		});
		try {
			String base = "http://127.0.0.1:" + server.getAddress().getPort();
			// The three-argument form supplies the credentials that the 401 challenge asks for
			// before the generator page is shown.
			assertEquals(BlogPlatforms.WORDPRESS, ((Integer) BlogUtil.discoverBlogPlatform(base + "/private/", "ann", "secret")[0]).intValue());
			// /blog has no trailing slash and links rsd.xml relatively. The only RSD the server
			// serves is at /blog/rsd.xml, and its preferred apiLink comes back as the endpoint in
			// slot 2.
			Object[] found = BlogUtil.discoverBlogPlatform(base + "/blog");
			assertEquals(BlogPlatforms.WORDPRESS, ((Integer) found[0]).intValue());
			assertEquals("http://127.0.0.1/blog/xmlrpc.php", found[2]);
			try {
				// The space makes the address no valid URI, so discovery throws
				// IllegalArgumentException instead of returning an empty result.
				BlogUtil.discoverBlogPlatform(base + "/a blog/");
				fail("an address that is no URI is refused");
			} catch (IllegalArgumentException expected) {
			}
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void atomReadsEachWorkspaceFallsBackToADefaultCategoryAndRefusesAnAnswerWithoutEntry() throws Exception {
		// The service document has two workspaces: the first with entries, media and categories
		// links, the second with only an entries collection.
		HttpServer server = serve(exchange -> {
			String path = exchange.getRequestURI().getPath();
			String base = "http://127.0.0.1:" + exchange.getLocalAddress().getPort() + "/atom";
			String atom = "xmlns:app=\"http://www.w3.org/2007/app\" xmlns:atom=\"http://www.w3.org/2005/Atom\"";
			if (path.equals("/atom")) {
				reply(exchange, 200, "<app:service " + atom + "><app:workspace><atom:title>One</atom:title>"
						+ "<app:collection href=\"" + base + "/one/entries\"><atom:title>Entries</atom:title><app:categories href=\"" + base + "/one/cats\"></app:categories></app:collection>"
						+ "<app:collection href=\"" + base + "/one/media\"><atom:title>Media</atom:title></app:collection></app:workspace>"
						+ "<app:workspace><atom:title>Two</atom:title><app:collection href=\"" + base + "/two/entries\"><atom:title>Entries</atom:title></app:collection>"
						+ "</app:workspace></app:service>");
			} else if (path.endsWith("/entries")) {
				reply(exchange, 200, "<html><head><title>" + path + "</title></head></html>");
			} else if (path.equals("/atom/broken")) {
				// /atom/broken sends a categories document whose root element is never closed.
				reply(exchange, 200, "<app:categories " + atom + "><atom:category term=\"News\"/>");
			} else if (path.equals("/atom/empty")) {
				// /atom/empty answers 201 with an empty feed instead of the created entry.
				reply(exchange, 201, "<feed xmlns=\"http://www.w3.org/2005/Atom\"/>");
			} else if (path.equals("/atom/undated")) {
				reply(exchange, 200, "<entry xmlns=\"http://www.w3.org/2005/Atom\"><id>u</id><title>Undated</title><updated>2026-05-06T07:08:09Z</updated>"
						+ "<category term=\"News\"/><link rel=\"edit\" href=\"" + base + "/undated\"/></entry>");
			} else {
				reply(exchange, 404, "");
			}
		});
		try {
			String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/atom";
			AtomApi atom = new AtomApi(new URL(base));
			List blogs = atom.GetUsersBlogs("ann", "secret");
			// Each blog id joins the service URL and the entries, media and categories paths,
			// taken relative to the service URL, with ~!. A workspace without media or categories
			// leaves those segments empty, as the second id shows.
			assertEquals(base + "~!/one/entries~!/one/media~!/one/cats", ((BlogOperations.BlogInfo) blogs.get(0)).id);
			assertEquals(base + "~!/two/entries~!~!", ((BlogOperations.BlogInfo) blogs.get(1)).id);
			// A categories document that is missing (404 here) or malformed gives a single
			// Uncategorized category rather than an error.
			assertEquals("Uncategorized", ((Category) atom.GetCategories(base + "~!/e~!/m~!/missing", "ann", "secret").get(0)).getName());
			assertEquals("Uncategorized", ((Category) atom.GetCategories(base + "~!/e~!/m~!/broken", "ann", "secret").get(0)).getName());
			BlogPost undated = atom.GetPost(base + "/undated", "ann", "secret");
			assertEquals("Undated", undated.getTitle());
			assertEquals(1, undated.getCategories().size());
			// The entry has no published element; its only timestamp is updated, so that is the
			// value the creation date must carry.
			assertEquals(1778051289000L, undated.getDateCreated().getTime());
			BlogPost post = new BlogPost();
			post.setTitle("Lost");
			post.setContent("<p>lost</p>");
			try {
				// NewPost needs the created entry in the answer, so an empty feed is a
				// BlogOperationException even with status 201.
				atom.NewPost(base + "~!/empty", "ann", "secret", post, true);
				fail("an answer without the new entry is an error");
			} catch (BlogOperationException expected) {
			}
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void movableTypeReadsIdsSentAsNumbers() throws Exception {
		// Every call gets the same XML-RPC array holding one struct, whose categoryId and postid
		// are int values rather than strings.
		HttpServer server = serve(exchange -> reply(exchange, 200, "<?xml version=\"1.0\"?><methodResponse><params><param><value><array><data><value><struct>"
				+ "<member><name>categoryId</name><value><int>3</int></value></member><member><name>categoryName</name><value><string>News</string></value></member>"
				+ "<member><name>postid</name><value><int>42</int></value></member><member><name>title</name><value><string>Numbered</string></value></member>"
				+ "<member><name>userid</name><value><string>1</string></value></member>"
				+ "<member><name>dateCreated</name><value><dateTime.iso8601>20260506T07:08:09</dateTime.iso8601></value></member>"
				+ "</struct></value></data></array></value></param></params></methodResponse>"));
		try {
			MovableTypeApi mt = new MovableTypeApi(new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/xmlrpc"), "ann", "secret");
			// The numeric ids come back as strings, so the category id reads 3 and the post id 42.
			assertEquals("3", ((Category) mt.getPostCategories("42", "ann", "secret").get(0)).getCategoryId());
			BlogPost post = (BlogPost) mt.getRecentPostTitles("1", "ann", "secret", 5).get(0);
			assertEquals("42", post.getPostId());
		} finally {
			server.stop(0);
		}
	}
}

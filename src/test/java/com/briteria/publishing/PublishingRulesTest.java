package com.briteria.publishing;

import static org.junit.Assert.*;

import com.briteria.BriteriaApp;
import com.briteria.data.Blog;
import com.briteria.data.Preferences;
import com.briteria.publishing.xmlrpc.BlogOperationNotSupportedException;
import com.briteria.publishing.xmlrpc.LiveJournalAPI;
import com.briteria.util.ImageInfo;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Date;
import java.util.HexFormat;

import org.junit.Test;

public class PublishingRulesTest {

	@Test
	public void mapsPlatformsToApisAndEndpoints() throws Exception {
		assertEquals(BlogPlatforms.WORDPRESS, BlogPlatforms.fromString("WordPress 6.1"));
		assertEquals(BlogPlatforms.BLOGGER2, BlogPlatforms.fromString("http://me.blogspot.com/"));
		assertEquals(BlogPlatforms.ATOM, BlogPlatforms.fromString("atom"));
		assertEquals(BlogPlatforms.UNKNOWN, BlogPlatforms.fromString("http://localhost/plain/"));
		assertEquals(BlogPlatforms.MOVABLETYPE, BlogPlatforms.getApi(BlogPlatforms.TYPEPAD));
		assertEquals(BlogPlatforms.METAWEBLOG, BlogPlatforms.getApi(BlogPlatforms.MSN));
		assertEquals(BlogPlatforms.LIVEJOURNAL, BlogPlatforms.getApi(BlogPlatforms.LIVEJOURNAL));
		assertEquals(-1, BlogPlatforms.getApi(99));
		assertTrue(BlogPlatforms.supportsFileUploads(BlogPlatforms.WORDPRESS));
		assertTrue(BlogPlatforms.supportsFileUploads(BlogPlatforms.ATOM));
		assertFalse(BlogPlatforms.supportsFileUploads(BlogPlatforms.BLOGGER));
		assertFalse(BlogPlatforms.supportsFileUploads(BlogPlatforms.LIVEJOURNAL));
		URL root = new URL("http://localhost/blog/");
		assertEquals("http://localhost/blog/xmlrpc.php", BlogPlatforms.getDefaultEndpointPath(BlogPlatforms.WORDPRESS, root));
		assertEquals("http://localhost/blog/", BlogPlatforms.getDefaultEndpointPath(BlogPlatforms.ATOM, root));
	}

	@Test
	public void smartBlogApiRefusesWhatAPlatformLacks() throws Exception {
		try {
			new SmartBlogApi(BlogPlatforms.DAIRYLAND + 90, new URL("http://localhost/"));
			fail("an unknown platform is refused");
		} catch (BlogPlatformNotSupportedException expected) {
		}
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

	interface Runnable2 {
		void run() throws Exception;
	}

	private static void assertRefused(Runnable2 call) throws Exception {
		try {
			call.run();
			fail("refused as not supported");
		} catch (BlogOperationNotSupportedException expected) {
		}
	}

	@Test
	public void convertsLineBreaks() {
		assertEquals("a<br />\nb", BlogUtil.nl2br("a\nb"));
		assertEquals("a\nb\n", BlogUtil.br2nl("a<br />b<br>"));
		assertEquals("one\n\ntwo\n", BlogUtil.br2nl("<p>one</p><p>two</p>"));
	}

	@Test
	public void shiftsServerDatesByTheBlogOrPreferredTimeZone() {
		BriteriaApp.preferences = new Preferences();
		BriteriaApp.preferences.startBatchSave();
		BriteriaApp.preferences.setPreference(Preferences.TIMEZONE, "GMT+03:00");
		Blog blog = new Blog();
		blog.setPlatform(BlogPlatforms.WORDPRESS);
		Date date = new Date(10 * 3600000L);
		BlogUtil.adjustTimezoneFromServer(blog, date);
		assertEquals(7 * 3600000L, date.getTime());
		blog.setTimeZone("GMT-01:00");
		BlogUtil.adjustTimezoneFromServer(blog, date);
		assertEquals(8 * 3600000L, date.getTime());
		blog.setPlatform(BlogPlatforms.ATOM);
		BlogUtil.adjustTimezoneFromServer(blog, date);
		assertEquals(8 * 3600000L, date.getTime());
	}

	@Test
	public void discoversByGeneratorOrFindsNothing() throws Exception {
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
			Object[] found = BlogUtil.discoverBlogPlatform(base + "/generated/");
			assertEquals(BlogPlatforms.WORDPRESS, ((Integer) found[0]).intValue());
			assertNull(found[2]);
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
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		String passwordHash = HexFormat.of().formatHex(md5.digest("secret".getBytes("UTF-8")));
		String expected = HexFormat.of().formatHex(md5.digest(("c0ffee" + passwordHash).getBytes("UTF-8")));
		assertEquals(expected, new LiveJournalAPI(new URL("http://localhost/")).getAuthResponse("c0ffee", "secret"));
	}

	@Test
	public void tellsImageTypesFromTheirFirstBytes() {
		assertEquals("image/png", type(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 0}));
		assertEquals("image/jpeg", type(new byte[] {(byte) 0xff, (byte) 0xd8, (byte) 0xff, (byte) 0xe0}));
		assertEquals("image/gif", type("GIF89a....".getBytes()));
		assertNull(type("just some text".getBytes()));
	}

	private static String type(byte[] bytes) {
		ImageInfo info = new ImageInfo();
		info.setInput(new ByteArrayInputStream(bytes));
		return info.check() ? info.getMimeType() : null;
	}
}

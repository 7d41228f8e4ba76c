/*
 * Drives publishing end to end against a local blog server with one writer account: blogs are
 * added through the Add Blog wizard, and posts are published, read back, edited, synchronized and
 * deleted on LiveJournal and the Atom API, and publishing from the editor pings each ping URL. The
 * server and the program are started once for the class, so the tests share the server's ping log,
 * BriteriaApp.blogs and the window manager.
 */
package com.briteria.publishing;

import static com.briteria.TestSupport.*;
import static org.junit.Assert.*;

import blogservices.BlogServices;

import com.briteria.BriteriaApp;
import com.briteria.TestSupport;
import com.briteria.data.Blog;
import com.briteria.data.BlogPost;
import com.briteria.data.Category;
import com.briteria.data.Preferences;
import com.briteria.data.dao.BlogDAO;
import com.briteria.data.dao.BlogPostDAO;
import com.briteria.persistence.HibernateUtil;
import com.briteria.publishing.xmlrpc.BlogOperationException;
import com.briteria.ui.BlogSynchronizer;
import com.briteria.ui.PostEditor;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import javax.swing.JTextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The publishing jobs on LiveJournal (13) and the Atom API (14), and pings, against the stand-in services */
public class BlogServicesTest {

	static BlogServices services;

	@BeforeClass
	public static void start() throws Exception {
		services = BlogServices.start(0, "writer", "writer-pass");
		temporaryHome();
		Preferences prefs = new Preferences();
		// Two ping URLs, separated by a space; publishing pings each of them.
		prefs.setPreference(Preferences.PING_URLS, services.getBase() + "/ping " + services.getBase() + "/ping?second");
		// Saved before main, so the program loads it and starts with one blog.
		saveBlog("Placeholder", BlogPlatforms.WORDPRESS, "http://127.0.0.1:9/xmlrpc.php");
		BriteriaApp.main(new String[0]);
	}

	@AfterClass
	public static void stop() {
		services.stop();
	}

	/**
	 * Adds a blog through the wizard with the writer account and checks it joined the program's
	 * list with the user info fetched from the server.
	 */
	static Blog addBlog(String page, int platform, String endpoint) throws Exception {
		Blog blog = TestSupport.addBlog(wizardAtLogin(page, platform, endpoint), "writer", "writer-pass");
		assertTrue(BriteriaApp.blogs.contains(blog));
		assertEquals("writer", blog.getUserInfo().id);
		return blog;
	}

	static BlogPost newPost(Blog blog, String title, Category category) {
		BlogPost post = new BlogPost();
		post.setBlog(blog);
		post.setTitle(title);
		post.setContent("<p>" + title + " content</p>");
		post.setAuthor("writer");
		if (category != null) post.getCategories().add(category);
		return post;
	}

	/**
	 * Synchronizes the blog, then reads the saved post while holding the blog's lock, as
	 * openSavedPost in TestSupport does.
	 */
	static BlogPost synchronizedPost(Blog blog, String postId) throws Exception {
		new BlogSynchronizer(blog, 10, true).synchronize();
		synchronized (blog) {
			new BlogDAO().reattachBlog(blog);
			BlogPost post = new BlogPostDAO().getBlogPostById(blog, postId);
			HibernateUtil.commitAndClose();
			return post;
		}
	}

	@Test
	public void liveJournalBlogIsAddedSynchronizedPublishedEditedAndDeleted() throws Exception {
		Blog blog = addBlog(services.getBase() + "/livejournal/", BlogPlatforms.LIVEJOURNAL, services.getBase() + "/interface/xmlrpc");
		BlogPost post = newPost(blog, "Dear diary", null);
		post.postAsNew();
		assertEquals("Dear diary", post.getCopyFromServer().getTitle());
		// Read back from the server and again from the local database after a synchronization.
		assertEquals("Dear diary", synchronizedPost(blog, post.getPostId()).getTitle());
		int saved = postCount(blog);
		new BlogSynchronizer(blog, 10, false).synchronize();
		// A second synchronization must not save the same post twice.
		assertEquals("a local post is kept once", saved, postCount(blog));

		post.setTitle("Dear diary, again");
		post.postAsEdit();
		assertEquals("Dear diary, again", post.getCopyFromServer().getTitle());
		post.delete();
		assertFalse(postIds(blog).contains(post.getPostId()));
		try {
			// Once deleted, fetching the server copy throws.
			post.getCopyFromServer();
			fail("a deleted post is not found");
		} catch (BlogOperationException expected) {
		}
	}

	static int postCount(Blog blog) {
		synchronized (blog) {
			int count = new BlogDAO().getPostCount(blog);
			HibernateUtil.commitAndClose();
			return count;
		}
	}

	@Test
	public void aWrongLiveJournalPasswordIsRefused() throws Exception {
		// The blog is never saved; only its API address and the wrong password matter here.
		Blog blog = new Blog();
		blog.setPlatform(BlogPlatforms.LIVEJOURNAL);
		blog.setApiUrl(services.getBase() + "/interface/xmlrpc");
		blog.setUsername("writer");
		blog.setPassword("wrong");
		try {
			blog.getUserInfoFromServer();
			fail("refused");
		} catch (BlogOperationException expected) {
			// The server's refusal text is carried in the exception's message.
			assertTrue(expected.getMessage(), expected.getMessage().contains("Invalid password"));
		}
		try {
			newPost(blog, "Not allowed", null).postAsNew();
			fail("refused");
		} catch (BlogOperationException expected) {
		}
	}

	static List postIds(Blog blog) throws Exception {
		List ids = new java.util.ArrayList();
		for (Object post : blog.getLastNPosts(10)) ids.add(((BlogPost) post).getPostId());
		return ids;
	}

	static Category category(Blog blog, String name) {
		for (Object c : blog.getCategories()) {
			if (((Category) c).getName().equals(name)) return (Category) c;
		}
		return null;
	}

	@Test
	public void atomBlogIsFoundByItsServiceLinkAndPublishesWithCategoriesAndUploads() throws Exception {
		Blog blog = addBlog(services.getBase() + "/atom/blog/", BlogPlatforms.ATOM, null);
		// With no endpoint given, the wizard takes the offered one, which resolves to the server's
		// /atom address.
		assertEquals(services.getBase() + "/atom", blog.getApiUrl());
		assertNotNull(category(blog, "News"));
		assertNotNull(category(blog, "Notes"));

		BlogPost post = newPost(blog, "Tom & Jerry's café", category(blog, "News"));
		post.setContent("<p>Tom &amp; Jerry à la café</p>");
		Locale locale = Locale.getDefault();
		// Posting runs under a German default locale, restored in finally so later tests keep the
		// original.
		Locale.setDefault(Locale.GERMANY);
		try {
			post.postAsNew();
		} finally {
			Locale.setDefault(locale);
		}
		// The post id the server assigns is the entry's address under /atom/entries/.
		assertTrue(post.getPostId(), post.getPostId().startsWith(services.getBase() + "/atom/entries/"));
		BlogPost copy = post.getCopyFromServer();
		assertEquals("Tom & Jerry's café", copy.getTitle());
		// The title's ampersand, apostrophe and accents and the content's entity come back as
		// sent.
		assertEquals("<p>Tom &amp; Jerry à la café</p>", copy.getContent());
		assertTrue(copy.getLink().startsWith(services.getBase() + "/atom/posts/"));
		BlogPost saved = synchronizedPost(blog, post.getPostId());
		assertEquals("[News]", saved.getCategories().toString());

		post.setTitle("Atom post, edited");
		// A new set holding only Notes replaces News.
		post.setCategories(new HashSet());
		post.getCategories().add(category(blog, "Notes"));
		post.postAsEdit();
		assertEquals("Atom post, edited", post.getCopyFromServer().getTitle());
		assertEquals("[Notes]", synchronizedPost(blog, post.getPostId()).getCategories().toString());
		// Setting categories directly through the API replaces the current set: only News remains.
		new SmartBlogApi(BlogPlatforms.ATOM, new URL(blog.getApiUrl())).setPostCategories(post.getPostId(), "writer", "writer-pass", new Vector(List.of(category(blog, "News"))));
		assertEquals("categories are replaced", "[News]", synchronizedPost(blog, post.getPostId()).getCategories().toString());

		File image = Files.createTempFile("upload", ".png").toFile();
		Files.copy(BlogServicesTest.class.getResourceAsStream("/images/briteria.png"), image.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		String url = blog.uploadFile(image, "picture.png");
		assertTrue(url, url.startsWith(services.getBase() + "/atom/media/"));
		// The uploaded file is fetched back from the returned address and must match byte for
		// byte.
		assertArrayEquals(Files.readAllBytes(image.toPath()), new URL(url).openStream().readAllBytes());

		post.delete();
		assertFalse(postIds(blog).contains(post.getPostId()));
		try {
			// Editing a post the server has deleted fails.
			post.postAsEdit();
			fail("the server has no such post to edit");
		} catch (BlogOperationException expected) {
		}
	}

	@Test
	public void publishingPingsEachPingUrl() throws Exception {
		// Built and saved directly, not through the wizard, with user info fetched from the server
		// before the save.
		Blog blog = new Blog();
		blog.setName("Pinged");
		blog.setPlatform(BlogPlatforms.LIVEJOURNAL);
		blog.setApiUrl(services.getBase() + "/interface/xmlrpc?pinged");
		blog.setBlogId("default");
		blog.setUrl(services.getBase() + "/livejournal/");
		blog.setUsername("writer");
		blog.setPassword("writer-pass");
		blog.setUserInfo(blog.getUserInfoFromServer());
		new BlogDAO().saveBlog(blog);
		HibernateUtil.commitAndClose();
		// Added to the program's list and opened in an editor on the event thread.
		onEdt(() -> { BriteriaApp.blogs.add(blog); BriteriaApp.wm.openPostEditor(blog); return null; });
		PostEditor editor = window(PostEditor.class, null);
		waitFor("the editor's blog", () -> editor.getSelectedBlog() == blog);
		// Pings from earlier tests stay in the server's log, so only the ones after this count
		// matter.
		int before = services.pings().size();
		onEdt(() -> { ((JTextField) field(editor, "titleField")).setText("Pinged post"); return null; });
		click(editor, "Publish post");
		waitFor("two pings", () -> services.pings().size() == before + 2);
		// The first new ping carries the blog's name, then its URL.
		assertEquals("Pinged", services.pings().get(before).get(0));
		assertEquals(services.getBase() + "/livejournal/", services.pings().get(before).get(1));
	}
}

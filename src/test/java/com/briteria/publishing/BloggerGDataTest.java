/*
 * Runs the application's Blogger publishing path end to end against a local Blogger service that
 * listens on port 443 and is given one account, USER with PASSWORD. Class setup starts that
 * service, points the application at a temporary home and launches it, so every test shares
 * BriteriaApp.blogs and one database. One test adds the blog through the Add Blog wizard and then
 * publishes, synchronizes into the database, edits and deletes a post. Another creates 27 posts
 * and reads them back as recent posts. A third checks that a wrong password is refused.
 */
package com.briteria.publishing;

import static com.briteria.TestSupport.*;
import static org.junit.Assert.*;

import gdata.BloggerService;

import com.briteria.BriteriaApp;
import com.briteria.data.Blog;
import com.briteria.data.BlogPost;
import com.briteria.data.dao.BlogDAO;
import com.briteria.data.dao.BlogPostDAO;
import com.briteria.persistence.HibernateUtil;
import com.briteria.publishing.xmlrpc.BlogOperationException;
import com.briteria.ui.BlogSynchronizer;

import java.net.URL;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The Blogger platform (11) against the stand-in sign-in and Blogger feeds at https://www.blogger.com/ */
public class BloggerGDataTest {

	static final String USER = "writer@example.org", PASSWORD = "writer-pass";
	/**
	 * Set once in start and stopped in stop, so all tests in the class talk to the same service.
	 */
	static BloggerService service;

	@BeforeClass
	public static void start() throws Exception {
		service = BloggerService.start(443, "target/gdata/stub.p12", USER, PASSWORD);
		temporaryHome();
		BriteriaApp.main(new String[0]);
	}

	@AfterClass
	public static void stop() {
		service.stop();
	}

	@Test
	public void addsTheBlogThenPublishesSynchronizesEditsAndDeletes() throws Exception {
		// The wizard derives the blog from the login, so the name, the id 1001 and the user info
		// id all come from the service's answers.
		Blog blog = addBlog(wizardAtLogin("https://www.blogger.com/", BlogPlatforms.BLOGGER2, null), USER, PASSWORD);
		assertEquals("Stand-in Blogger blog", blog.getName());
		assertEquals("1001", blog.getBlogId());
		assertTrue(BriteriaApp.blogs.contains(blog));
		assertEquals(USER, blog.getUserInfo().id);

		BlogPost post = new BlogPost();
		post.setBlog(blog);
		post.setTitle("Blogger post");
		post.setContent("<p>on Blogger</p>");
		post.setAuthor(USER);
		post.postAsNew();
		// New post ids are the entry's feed URL under blog 1001, not a bare number, so later edits
		// and deletes address that URL.
		assertTrue(post.getPostId(), post.getPostId().startsWith("https://www.blogger.com/feeds/1001/posts/full/"));
		BlogPost copy = post.getCopyFromServer();
		assertEquals("Blogger post", copy.getTitle());
		assertEquals("<p>on Blogger</p>", copy.getContent());
		assertTrue(copy.getLink(), copy.getLink().startsWith("https://www.blogger.com/blogs/1001/posts/"));

		// Pulls the last 10 posts into the database; the blog lock, the reattach and
		// commitAndClose keep the DAO lookup inside one Hibernate session.
		new BlogSynchronizer(blog, 10, true).synchronize();
		synchronized (blog) {
			new BlogDAO().reattachBlog(blog);
			assertEquals("Blogger post", new BlogPostDAO().getBlogPostById(blog, post.getPostId()).getTitle());
			HibernateUtil.commitAndClose();
		}

		post.setTitle("Blogger post, edited");
		post.postAsEdit();
		assertEquals("Blogger post, edited", post.getCopyFromServer().getTitle());
		post.delete();
		// Deletion is checked through the server by asking for the last 10 posts, which must come
		// back empty.
		assertTrue(blog.getLastNPosts(10).isEmpty());
	}

	@Test
	public void recentPostsComeFromTheFeedPastItsFirstPage() throws Exception {
		// Built in memory and never saved; only the platform, address, id and credentials are set,
		// which is all that publishing needs.
		Blog blog = new Blog();
		blog.setPlatform(BlogPlatforms.BLOGGER2);
		blog.setApiUrl("https://www.blogger.com/");
		blog.setBlogId("1001");
		blog.setUsername(USER);
		blog.setPassword(PASSWORD);
		for (int i = 0; i < 27; i++) {
			BlogPost post = new BlogPost();
			post.setBlog(blog);
			post.setTitle("Post " + i);
			post.setContent("<p>" + i + "</p>");
			post.setAuthor(USER);
			post.postAsNew();
		}
		List posts = blog.getLastNPosts(30);
		// Deleting before the size check cleans up the 27 posts even when the count is wrong.
		for (Object post : posts) ((BlogPost) post).delete();
		assertEquals(27, posts.size());
	}

	@Test
	public void aWrongPasswordFailsAuthentication() throws Exception {
		try {
			// GetUsersBlogs is the first call that has to sign in, and the message is compared
			// exactly.
			new SmartBlogApi(BlogPlatforms.BLOGGER2, new URL("https://www.blogger.com/")).GetUsersBlogs(USER, "wrong");
			fail("refused");
		} catch (BlogOperationException expected) {
			assertEquals("Authentication Failed.", expected.getMessage());
		}
	}
}

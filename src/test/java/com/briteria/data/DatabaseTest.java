/*
 * Tests Preferences and the two DAOs against one temporary data folder set up for the class. Each
 * test saves its blogs under its own name, so post ids, made of name and index, stay apart across
 * tests, and ends each transaction with commitAndClose, since the DAOs leave that to their caller.
 */
package com.briteria.data;

import static org.junit.Assert.*;

import com.briteria.TestSupport;
import com.briteria.data.dao.BlogDAO;
import com.briteria.data.dao.BlogPostDAO;
import com.briteria.persistence.HibernateUtil;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class DatabaseTest {

	@BeforeClass
	public static void temporaryDataFolder() throws Exception {
		TestSupport.temporaryHome();
	}

	static Blog saveBlog(String name, String... titles) {
		return TestSupport.saveBlog(name, 3, "http://localhost/" + name, titles);
	}

	/**
	 * Joins titles with spaces in list order.
	 */
	private static String titles(List posts) {
		StringBuffer s = new StringBuffer();
		for (Object post : posts) s.append(((BlogPost) post).getTitle()).append(' ');
		return s.toString().trim();
	}

	@Test
	public void preferencesHoldInAFreshInstance() {
		Preferences prefs = new Preferences();
		prefs.setPreference(Preferences.TIMEZONE, "Europe/Paris");
		prefs.startBatchSave();
		prefs.setPreference(Preferences.PING_ENABLED, Boolean.FALSE);
		prefs.setPreference(Preferences.INITIAL_SYNCHRONIZATION_SIZE, "25");
		// Both batch values and the later timezone must reach storage, as a fresh instance loads
		// them.
		prefs.endBatchSave();
		prefs.setPreference(Preferences.TIMEZONE, "Asia/Tokyo");

		Preferences loaded = new Preferences();
		loaded.load();
		assertEquals("Asia/Tokyo", loaded.getString(Preferences.TIMEZONE));
		assertEquals(Boolean.FALSE, loaded.getBoolean(Preferences.PING_ENABLED));
		assertEquals(Integer.valueOf(25), loaded.getInteger(Preferences.INITIAL_SYNCHRONIZATION_SIZE));
		// Never set, so this is the default.
		assertEquals("editor", loaded.getString(Preferences.DROP_PAD_DOUBLECLICK));
	}

	@Test
	public void postsAreCountedPagedOrderedSearchedAndFound() {
		// Creation times grow with position: Banana at 1,000,000 ms, apple at 2,000,000 and Cherry
		// at 3,000,000, which fixes the descending order below.
		Blog blog = saveBlog("paged", "Banana", "apple", "Cherry");
		saveBlog("other", "Apple pie");
		BlogDAO blogDao = new BlogDAO();
		BlogPostDAO postDao = new BlogPostDAO();
		assertEquals(3, blogDao.getPostCount(blog));
		assertEquals("Banana apple", titles(postDao.getBlogPosts(blog, 0, 2)));
		assertEquals("Cherry", titles(postDao.getBlogPosts(blog, 2, 2)));
		assertEquals("Cherry apple Banana", titles(postDao.getOrderedBlogPosts(blog, 0, 10, "dateCreated", "desc")));
		// Title order is case-sensitive: capitals sort before lower case, so apple comes last.
		assertEquals("Banana Cherry apple", titles(postDao.getOrderedBlogPosts(blog, 0, 10, "title", "asc")));
		// The search ignores case and spans blogs: the contents of apple and Apple pie both match.
		assertEquals(2, postDao.getSearchPostCount("APPLE"));
		assertEquals("apple Apple pie", titles(postDao.searchPostsByContent("apple")));
		// All four posts contain "content of"; in title order Apple pie comes first, and a page of
		// one keeps only it.
		assertEquals("Apple pie", titles(postDao.searchPostsByContentOrdered("content of", 0, 1, "title", "asc")));
		assertEquals("Cherry", postDao.getBlogPostById(blog, "paged2").getTitle());
		// other0 exists but belongs to the other blog.
		assertNull(postDao.getBlogPostById(blog, "other0"));
		HibernateUtil.commitAndClose();
		assertTrue(blogDao.getBlogs().contains(blog));
		HibernateUtil.commitAndClose();
	}

	@Test
	public void anEditedPostStaysOneRowWithItsCategories() {
		Blog blog = saveBlog("edited", "Draft");
		BlogDAO blogDao = new BlogDAO();
		BlogPostDAO postDao = new BlogPostDAO();
		// The blog is detached after saveBlog committed, so it is reattached before its categories
		// change.
		blogDao.reattachBlog(blog);
		Category news = new Category("7", "News");
		news.setBlog(blog);
		blog.getCategories().add(news);
		blogDao.updateBlog(blog);
		HibernateUtil.commitAndClose();

		BlogPost post = postDao.getBlogPostById(blog, "edited0");
		HibernateUtil.commitAndClose();
		// The post was loaded in a session that is now closed.
		postDao.reattachBlogPost(post);
		post.setTitle("Final");
		post.setCategories(new HashSet(blog.getCategories()));
		postDao.updateBlogPost(post);
		HibernateUtil.commitAndClose();

		// Still one post: the update changed the row instead of adding one.
		assertEquals(1, blogDao.getPostCount(blog));
		BlogPost loaded = postDao.getBlogPostById(blog, "edited0");
		assertEquals("Final", loaded.getTitle());
		assertEquals(1, loaded.getCategories().size());
		assertEquals(news, loaded.getCategories().iterator().next());
		HibernateUtil.commitAndClose();
	}

	@Test
	public void aSavedPostAndItsServerCopyAreOneInASet() {
		Blog blog = saveBlog("copies", "Local");
		BlogPost local = new BlogPostDAO().getBlogPostById(blog, "copies0");
		BlogPost server = new BlogPost();
		server.setBlog(local.getBlog());
		server.setPostId("copies0");
		server.setDateCreated(new Date(5));
		// Equal despite a different creation time, and found in a hash set, so equality and hash
		// rest on blog and post id.
		assertEquals(local, server);
		assertTrue(new HashSet(Arrays.asList(local)).contains(server));
		HibernateUtil.commitAndClose();
	}

	@Test
	public void deletingABlogDeletesItsPosts() {
		Blog blog = saveBlog("deleted", "One", "Two");
		BlogDAO blogDao = new BlogDAO();
		blogDao.reattachBlog(blog);
		// The blog's own post collection is filled, so the delete meets posts both there and in
		// its query.
		blog.getPosts().addAll(new BlogPostDAO().getBlogPosts(blog, 0, 10));
		blogDao.updateBlog(blog);
		HibernateUtil.commitAndClose();
		blogDao.reattachBlog(blog);
		blogDao.deleteBlog(blog);
		HibernateUtil.commitAndClose();
		assertEquals(0, blogDao.getPostCount(blog));
		assertEquals(0, new BlogPostDAO().getSearchPostCount("content of One"));
		assertFalse(blogDao.getBlogs().contains(blog));
		HibernateUtil.commitAndClose();
	}
}

/*
 * Loads, saves and searches persisted blog posts through the session from BlogDAO.session(), which
 * begins the thread's transaction if none is active; committing and closing are left to the
 * caller. Every Hibernate failure is rethrown as BriteriaPersistenceException with the post, blog
 * or search text in its message. The search methods share one HQL condition and bind the text
 * through search(); the paged methods cut their results through page().
 */
package com.briteria.data.dao;

import com.briteria.data.Blog;
import com.briteria.data.BlogPost;
import com.briteria.persistence.BriteriaPersistenceException;

import java.util.List;

import org.hibernate.HibernateException;
import org.hibernate.query.Query;

/**
 * Saved posts, in the current thread's session and transaction; the callers end it.
 * Searches match the title or the content, over all blogs.
 */
public class BlogPostDAO {

	/**
	 * The same :text parameter is tested against the lowercased title and content, so one binding
	 * serves both.
	 */
	private static final String SEARCH = "from BlogPost p where lower(p.title) like :text or lower(p.content) like :text";

	public void reattachBlogPost(BlogPost post) {
		BlogDAO.reattach(post);
	}

	public void saveBlogPost(BlogPost post) {
		try {
			BlogDAO.session().save(post);
		} catch (HibernateException e) {
			throw new BriteriaPersistenceException("Unable to save post " + post, e);
		}
	}

	public void updateBlogPost(BlogPost post) {
		try {
			BlogDAO.session().saveOrUpdate(post);
		} catch (HibernateException e) {
			throw new BriteriaPersistenceException("Unable to update post " + post, e);
		}
	}

	public void deleteBlogPost(BlogPost post) {
		try {
			BlogDAO.session().delete(post);
		} catch (HibernateException e) {
			throw new BriteriaPersistenceException("Unable to delete post " + post, e);
		}
	}

	public BlogPost getBlogPostById(Blog blog, String postId) {
		try {
			// uniqueResult gives null when the blog has no post with this server id.
			return (BlogPost) BlogDAO.session().createQuery("from BlogPost p where p.blog.id = :id and p.postId = :postId")
					.setParameter("id", blog.getId()).setParameter("postId", postId).uniqueResult();
		} catch (HibernateException e) {
			throw new BriteriaPersistenceException("Unable to find post " + postId, e);
		}
	}

	public List getBlogPosts(Blog blog, int first, int max) {
		return getOrderedBlogPosts(blog, first, max, "id", "asc");
	}

	/**
	 * @param property the BlogPost property to order by
	 * @param direction asc or desc
	 */
	public List getOrderedBlogPosts(Blog blog, int first, int max, String property, String direction) {
		try {
			// property and direction are pasted into the query text, so they must be a BlogPost
			// property name and asc or desc.
			return page(BlogDAO.session().createQuery("from BlogPost p where p.blog.id = :id order by p."
					+ property + " " + direction).setParameter("id", blog.getId()), first, max);
		} catch (HibernateException e) {
			throw new BriteriaPersistenceException("Unable to load the posts of " + blog, e);
		}
	}

	public int getSearchPostCount(String text) {
		try {
			return ((Number) search("select count(*) " + SEARCH, text).uniqueResult()).intValue();
		} catch (HibernateException e) {
			throw new BriteriaPersistenceException("Unable to count the posts matching " + text, e);
		}
	}

	public List searchPostsByContent(String text) {
		try {
			return search(SEARCH + " order by p.id", text).list();
		} catch (HibernateException e) {
			throw new BriteriaPersistenceException("Unable to search posts for " + text, e);
		}
	}

	public List searchPostsByContentOrdered(String text, int first, int max, String property, String direction) {
		try {
			return page(search(SEARCH + " order by p." + property + " " + direction, text), first, max);
		} catch (HibernateException e) {
			throw new BriteriaPersistenceException("Unable to search posts for " + text, e);
		}
	}

	private static Query search(String hql, String text) {
		// text must not be null; it is lowercased and wrapped in percent signs, so Java becomes
		// %java% and matches anywhere in either field. A percent sign or underscore in the text
		// also acts as a wildcard.
		return BlogDAO.session().createQuery(hql).setParameter("text", "%" + text.toLowerCase() + "%");
	}

	private static List page(Query query, int first, int max) {
		// first is a zero-based row offset: first 20 with max 10 gives rows 21 to 30 of the
		// ordered result.
		return query.setFirstResult(first).setMaxResults(max).list();
	}
}

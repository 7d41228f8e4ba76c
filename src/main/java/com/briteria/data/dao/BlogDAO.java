package com.briteria.data.dao;

import com.briteria.data.Blog;
import com.briteria.persistence.BriteriaPersistenceException;
import com.briteria.persistence.HibernateUtil;

import java.util.List;

import org.hibernate.HibernateException;
import org.hibernate.LockOptions;
import org.hibernate.Session;

/**
 * Saved blogs, in the current thread's session and transaction; the callers end it.
 */
public class BlogDAO {

	static Session session() {
		HibernateUtil.beginTransaction();
		return HibernateUtil.getSession();
	}

	/** Associates a detached object with the session without loading it again */
	static void reattach(Object o) {
		try {
			Session s = session();
			if (!s.contains(o)) s.buildLockRequest(LockOptions.NONE).lock(o);
		} catch (HibernateException e) {
			throw new BriteriaPersistenceException("Unable to reattach " + o, e);
		}
	}

	public void reattachBlog(Blog blog) {
		reattach(blog);
	}

	public void saveBlog(Blog blog) {
		try {
			session().save(blog);
		} catch (HibernateException e) {
			throw new BriteriaPersistenceException("Unable to save blog " + blog, e);
		}
	}

	public void updateBlog(Blog blog) {
		try {
			session().saveOrUpdate(blog);
		} catch (HibernateException e) {
			throw new BriteriaPersistenceException("Unable to update blog " + blog, e);
		}
	}

	/**
	 * Deletes the blog with all its saved posts and categories, as the database holds them; the posts are
	 * queried, not refreshed into the blog, whose "posts" event would end this thread's session
	 */
	public void deleteBlog(Blog blog) {
		try {
			Session s = session();
			for (Object post : s.createQuery("from BlogPost p where p.blog.id = :id").setParameter("id", blog.getId()).list())
				s.delete(post);
			s.delete(blog);
		} catch (HibernateException e) {
			throw new BriteriaPersistenceException("Unable to delete blog " + blog, e);
		}
	}

	public int getPostCount(Blog blog) {
		try {
			return ((Number) session().createQuery("select count(*) from BlogPost p where p.blog.id = :id")
					.setParameter("id", blog.getId()).uniqueResult()).intValue();
		} catch (HibernateException e) {
			throw new BriteriaPersistenceException("Unable to count the posts of " + blog, e);
		}
	}

	public List getBlogs() {
		try {
			return session().createQuery("from Blog b order by b.id").list();
		} catch (HibernateException e) {
			throw new BriteriaPersistenceException("Unable to load the blogs", e);
		}
	}
}

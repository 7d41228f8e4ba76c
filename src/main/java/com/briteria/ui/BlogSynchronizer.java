/*
 * Pulls a blog's latest nPosts posts from its server and merges them into local storage, reporting
 * progress to property change listeners. Categories are fetched per post from the server for
 * MovableType and ATOM blogs. For MetaWeblog blogs they are remapped by name onto the blog's own
 * Category objects. All database writes happen while synchronized on the Blog and are committed
 * once at the end.
 */
package com.briteria.ui;

import com.briteria.Logger;
import com.briteria.data.Blog;
import com.briteria.data.BlogPost;
import com.briteria.data.Category;
import com.briteria.data.dao.BlogDAO;
import com.briteria.data.dao.BlogPostDAO;
import com.briteria.persistence.HibernateUtil;
import com.briteria.publishing.BlogPlatforms;
import com.briteria.publishing.xmlrpc.BlogOperationException;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.MessageFormat;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;

public class BlogSynchronizer
{

	/**
	 * A set, so adding the same listener twice notifies it once; notification order is
	 * unspecified.
	 */
	private HashSet propertyListeners = new HashSet();

	private Blog blog;
	private int nPosts;
	private boolean replaceLocal;
	private String statusMessage;
	/**
	 * Starts as STATUS_OK and is only ever set to STATUS_ERROR; nothing resets it.
	 */
	private int status;

	public final static int STATUS_OK = 0;
	public final static int STATUS_ERROR = 1;

	public final static String STATUS_MESSAGE = "StatusMessage";
	public final static String STATUS = "Status";

	public BlogSynchronizer(Blog _blog, int _nPosts, boolean _replaceLocal)
	{
		blog = _blog;
		nPosts = _nPosts;
		replaceLocal = _replaceLocal;

		status = STATUS_OK;
		statusMessage = "";
	}

	/**
	 * Runs on the caller's thread, and listeners are notified on that same thread.
	 */
	public void synchronize() throws BlogOperationException
	{
		List posts;
		ResourceBundle stringsBundle = UIUtils.getStringsBundle();

		Logger.debug("Synchronizing " + Integer.toString(nPosts) + " posts for " +
				blog);

		setStatusMessage(MessageFormat.format(stringsBundle.getString("blog_sync_sync_posts"), new Object[]{blog.getName()}));

		try
		{
			// The posts are fetched outside the synchronized block, so the Blog lock is held only
			// for the merge.
			posts = blog.getLastNPosts(nPosts);
		}
		catch (BlogOperationException ex)
		{
			setStatus(STATUS_ERROR);
			Logger.error("Error getting posts from blog: " + ex.getMessage());
			throw ex;
		}

		BlogPostDAO postDao = new BlogPostDAO();
		BlogDAO blogDao = new BlogDAO();

		synchronized (blog)
		{
			blogDao.reattachBlog(blog);
			for (Iterator iter = posts.iterator(); iter.hasNext();)
			{
				BlogPost post = (BlogPost) iter.next();

				setStatusMessage(MessageFormat.format(stringsBundle.getString("blog_sync_getting_cats"), new Object[]{post.getTitle()}));

				// Every fetched post is marked as posted, since it came from the server.
				post.setStatus(BlogPost.POSTED);
				post.setPosted(true);

				if (BlogPlatforms.getApi(blog.getPlatform()) == BlogPlatforms.MOVABLETYPE ||
					BlogPlatforms.getApi(blog.getPlatform()) == BlogPlatforms.ATOM)
				{
					Logger.debug("Blog uses MovableType or ATOM API, getting categories");

					try
					{
						post.setCategories(blog.getMTCategoriesForPost(post));
					}
					catch (BlogOperationException e)
					{
						setStatus(STATUS_ERROR);
						Logger.error("Unable to get the categories for " + post + ": " + e.getMessage());
						// Rethrowing here leaves the loop before updateBlog and commitAndClose
						// run.
						throw e;
					}
				}
                else if (BlogPlatforms.getApi(blog.getPlatform()) == BlogPlatforms.METAWEBLOG)
				{

                    Logger.debug("Blog uses Metaweblog API, mapping categories");

                    // Names are compared case-sensitively. A post category named "News" is
                    // replaced by the blog's Category named "News"; a name with no match is
                    // dropped.
                    Set<Category> cats = (Set<Category>) post.getCategories();
                    Set<Category> mappedCats = new HashSet<Category>(cats.size());

                    for (Category cat1 : cats) {
                        String catName = cat1.getName();

                        for (Category cat2 : (Set<Category>) blog.getCategories()) {
                            if (cat2.getName().equals(catName)) {
                                Logger.debug("Mapped " + cat2);
                                mappedCats.add(cat2);
                            }
                        }

                    }

                    post.setCategories(mappedCats);

                }

                // Looked up by blog and the server's post id, which tells whether this post is
                // already stored locally.
                BlogPost postFromDb = postDao.getBlogPostById(
						blog,
						post.getPostId());

				// An existing post is overwritten only when replaceLocal is set; otherwise it is
				// left as it is. A new post is saved and added to the blog's posts.
				if (postFromDb != null && replaceLocal)
				{
					postFromDb.copyFrom(post);
					postDao.updateBlogPost(postFromDb);
				}
				else if (postFromDb == null)
				{
					postDao.saveBlogPost(post);
					blog.getPosts().add(post);
				}
			}

			blogDao.updateBlog(blog);
			HibernateUtil.commitAndClose();

		}

		Logger.debug("Done synchronizing " + blog);
	}

	public String getStatusMessage()
	{
		return statusMessage;
	}

	private void setStatusMessage(String _statusMessage)
	{
		// The event is built before the field changes, so its old value is the previous message.
		PropertyChangeEvent ev =
				new PropertyChangeEvent(this, STATUS_MESSAGE, statusMessage, _statusMessage);
		statusMessage = _statusMessage;

		firePropertyChangeEvent(ev);
	}

	public int getStatus()
	{
		return status;
	}

	private void setStatus(int _status)
	{
		PropertyChangeEvent ev =
				new PropertyChangeEvent(this, STATUS, new Integer(status), new Integer(_status));
		status = _status;

		firePropertyChangeEvent(ev);
	}

	private void firePropertyChangeEvent(PropertyChangeEvent ev)
	{
		for (Iterator iter = propertyListeners.iterator(); iter.hasNext();)
		{
			PropertyChangeListener listener = (PropertyChangeListener) iter.next();
			listener.propertyChange(ev);
		}
	}

	public void addPropertyChangeListener(PropertyChangeListener listener)
	{
		propertyListeners.add(listener);
	}

	public void removePropertyChangeListener(PropertyChangeListener listener)
	{
		propertyListeners.remove(listener);
	}
}

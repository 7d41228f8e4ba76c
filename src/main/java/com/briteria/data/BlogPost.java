/*
 * Holds one blog entry's fields and publishes, edits, deletes and fetches it through the remote
 * API of its Blog, using that blog's username and password. postAsNew stores the post id returned
 * by the server, and postAsEdit, delete, postCategories and getCopyFromServer then address the
 * server post by that id. equals and hashCode identify a post by its blog plus its post id, or by
 * blog plus creation date while it has no post id. copyFrom and clone copy fields between
 * instances, with clone detaching the category set and dates.
 */
package com.briteria.data;

import com.briteria.Logger;
import com.briteria.publishing.BlogPlatforms;
import com.briteria.publishing.BlogUtil;
import com.briteria.publishing.xmlrpc.BlogOperationException;
import com.briteria.publishing.xmlrpc.MovableTypeApi;

import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

public class BlogPost implements Cloneable {

	/**
	 * Values for status; a new post starts as DRAFT.
	 */
	public static final int DRAFT = 0;
	public static final int POSTED = 1;

	private Long id;
	private Blog blog;	
	private boolean allowComments;
	private boolean allowTrackbacks;
	private String author = "";
	private Set categories = new HashSet();
	private String content = "";
	private String convertBreaks = "0";
	private Date dateCreated = new Date();
	private Date datePublished = new Date();
	private String excerpt = "";
	private String keywords = "";
	private String link = "";
	/**
	 * Stays null until postAsNew stores the id the server returned, so a null here also means
	 * delete makes no call.
	 */
	private String postId;
	private boolean posted;
	private int status = DRAFT;
	private String textMore = "";
	private String title = "";
	private String trackbackUrls = "";		
		
	/**
	 * Only the server copy is removed; no local field is changed.
	 */
	public void delete() throws BlogOperationException {
		if (getPostId() != null) {
			blog.getApi().DeletePost(getPostId(),
									 blog.getUsername(),
									 blog.getPassword());
		}
	}
	
	public void postAsNew() throws BlogOperationException {
		// The API receives a clone, so it sees a copy whose id is null and whose category set and
		// dates are separate objects from this post's.
		BlogPost post = (BlogPost)this.clone();
		setPostId(blog.getApi().NewPost(blog.getBlogId(),
										blog.getUsername(),
										blog.getPassword(),
										post, true));
		// Reached only when NewPost returned without throwing, so posted is set only after the
		// server assigned an id.
		setPosted(true);
	}

	public void postAsEdit() throws BlogOperationException {
		BlogPost post = (BlogPost)this.clone();
		// A false result from EditPost is turned into an exception, so callers see either success
		// or a BlogOperationException.
		if (!blog.getApi().EditPost(getPostId(),
							   blog.getUsername(),
							   blog.getPassword(),
							   post, true))
			throw new BlogOperationException("The server did not save the post");
	}

	public void postCategories() throws BlogOperationException {
		// Two independent checks: the first compares the platform's API kind, the second the
		// platform itself, so both blocks can run for one blog. Both need a post id, so this
		// belongs after postAsNew.
		if (BlogPlatforms.getApi(blog.getPlatform()) == BlogPlatforms.MOVABLETYPE) {
			Logger.debug("Using mt.setPostCategories");
			Vector categories = new Vector(getCategories()); 
			blog.getApi().setPostCategories(getPostId(),
											blog.getUsername(),
											blog.getPassword(),
											categories);
		}
		if (blog.getPlatform() == BlogPlatforms.TYPEPAD) {
			Logger.debug("Blog is on TypePad, ask to rebuild all pages");
			try {
				// A separate MovableTypeApi is built from the blog's API URL; if that URL is
				// malformed, the publish request is skipped without an error.
				MovableTypeApi api = new MovableTypeApi(new URL(blog.getApiUrl()));			
				api.publishPost(getPostId(), blog.getUsername(), blog.getPassword());
			} catch (MalformedURLException e) {
				//We can ignore it
			}
		}
	}
	
	/*
	 * Retrieves a post directly from the server
	 */
	public BlogPost getCopyFromServer() throws BlogOperationException {
		BlogPost post = blog.getApi().GetPost(getPostId(),
											  blog.getUsername(),
											  blog.getPassword());
		// The timezone adjustment applies to the fetched post's date; this post is left untouched.
		BlogUtil.adjustTimezoneFromServer(blog, post.getDateCreated());
		return post;
	}
		
	public String toXHTML() {
		StringWriter writer = new StringWriter();
		// Title and content are written without escaping, so any markup in the content becomes
		// body markup of the document.
		writer.write("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"xhtml1-transitional.dtd\"><html><head><title>");
		writer.write(getTitle());
		writer.write("</title></head><body>");
		writer.write(getContent());		
		writer.write("</body></html>");
		return writer.toString();
	}
	
	public Blog getBlog() {		
		return blog;
	}

	public void setBlog(Blog blog) {
		this.blog = blog;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public boolean isAllowComments() {
		return allowComments;
	}

	public void setAllowComments(boolean allowComments) {
		this.allowComments = allowComments;
	}

	public boolean isAllowTrackbacks() {
		return allowTrackbacks;
	}

	public void setAllowTrackbacks(boolean allowTrackbacks) {
		this.allowTrackbacks = allowTrackbacks;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public Set getCategories() {
		return categories;
	}

	public void setCategories(Set categories) {
		this.categories = categories;
	}

	public String getContent() {		
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getConvertBreaks() {
		return convertBreaks;
	}

	public void setConvertBreaks(String convertBreaks) {
		this.convertBreaks = convertBreaks;
	}

	public Date getDateCreated() {
		return dateCreated;
	}

	public void setDateCreated(Date dateCreated) {
		this.dateCreated = dateCreated;
	}

	public Date getDatePublished() {
		return datePublished;
	}

	public void setDatePublished(Date datePublished) {
		this.datePublished = datePublished;
	}

	public String getExcerpt() {
		return excerpt;
	}

	public void setExcerpt(String excerpt) {
		this.excerpt = excerpt;
	}

	public String getKeywords() {		
		return keywords;
	}

	public void setKeywords(String keywords) {
		this.keywords = keywords;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public String getPostId() {
		return postId;
	}

	public void setPostId(String postId) {
		this.postId = postId;
	}

	public boolean isPosted() {
		return posted;
	}
	
	public void setPosted(boolean posted) {
		this.posted = posted;
	}
	
	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getTextMore() {
		return textMore;
	}

	public void setTextMore(String textMore) {
		this.textMore = textMore;
	}

	public String getTitle() {
		// Rewrites the stored title as well as the returned one. For example, "A&nbsp;B" becomes
		// "A B" and stays that way, which also affects toString, toXHTML and copyFrom.
		title = title.replaceAll("&nbsp;"," ");
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTrackbackUrls() {
		return trackbackUrls;
	}

	public void setTrackbackUrls(String trackbackUrls) {
		this.trackbackUrls = trackbackUrls;
	}
	
	public String toString() {
		return this.getTitle();
	}
	
	/**
	 * Posts of the same blog match on post id when this post has one. Otherwise they match on
	 * dateCreated, so two unposted posts of one blog created in the same millisecond are equal.
	 */
	public boolean equals(Object o) {
		if (o == null) {
			return false;
		}
		if (this == o) {
			return true;
		}
		BlogPost otherPost = (BlogPost)o;
		if (!this.getBlog().equals(otherPost.getBlog())) {
			return false;
		}
		if (this.getPostId() != null) {
			if (!this.getPostId().equals(otherPost.getPostId())) {
				return false;
			}
		} else {
			if (!this.getDateCreated().equals(otherPost.getDateCreated())) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Mirrors equals: adds the blog's hash to the hash of the post id, or to that of the creation
	 * date when there is no post id.
	 */
	public int hashCode() {		
		if (this.getPostId() == null) {
			return this.getBlog().hashCode() + this.getDateCreated().hashCode();
		} else {
			return this.getBlog().hashCode() + this.getPostId().hashCode();
		}
	}

	/**
	 * The category set and the dates are shared by reference, not copied, while id and posted are
	 * left unchanged.
	 */
	public void copyFrom(BlogPost post) {
		this.setAllowComments(post.isAllowComments());
		this.setAllowTrackbacks(post.isAllowTrackbacks());
		this.setAuthor(post.getAuthor());
		this.setBlog(post.getBlog());
		this.setCategories(post.getCategories());
		this.setContent(post.getContent());
		this.setConvertBreaks(post.getConvertBreaks());
		this.setDateCreated(post.getDateCreated());
		this.setDatePublished(post.getDatePublished());
		this.setExcerpt(post.getExcerpt());				
		this.setKeywords(post.getKeywords());
		this.setLink(post.getLink());
		this.setPostId(post.getPostId());
		this.setStatus(post.getStatus());
		this.setTextMore(post.getTextMore());
		this.setTitle(post.getTitle());
		this.setTrackbackUrls(post.getTrackbackUrls());		
	}
	
	/*
	 * Returns a clone of this object and its categories information with id null
	 */
	public Object clone() {
		BlogPost post = null;
		try {
			post = (BlogPost)super.clone();
		} catch (CloneNotSupportedException cne) {
			//Should never happen as we implement Cloneable
		}
		// The clone never carries this post's local id. Its categories are a new set holding the
		// same elements, and non-null dates are copied, so changing the clone's set or dates
		// leaves the original's unchanged.
		post.id = null;		

		post.categories = new HashSet(this.categories);
		
		if (this.dateCreated != null) {
			post.dateCreated = new Date(this.dateCreated.getTime());
		} else {
			post.dateCreated = null;
		}
		
		if (this.datePublished != null) {
			post.datePublished = new Date(this.datePublished.getTime());
		} else {
			post.datePublished = null;
		}
		
		return post;
	}
}

/*
 * Holds one blog account's connection settings plus cached posts and categories. It talks to the
 * remote blog through an API object built fresh from the platform and API URL for each operation.
 * Setters report changes to registered property-change listeners; collection setters fire with
 * null old and new values, which PropertyChangeSupport still delivers. Remote calls pass the
 * stored blog id, username and password, and set the blog back-reference on returned posts and
 * categories. Identity for equals and hashCode is the API URL, blog id and username together.
 */
package com.briteria.data;

import com.briteria.Logger;
import com.briteria.publishing.BlogPlatformNotSupportedException;
import com.briteria.publishing.BlogPlatforms;
import com.briteria.publishing.BlogUtil;
import com.briteria.publishing.SmartBlogApi;
import com.briteria.publishing.xmlrpc.BlogOperationException;
import com.briteria.publishing.xmlrpc.BlogOperations;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class Blog {

    private Long id;
    private String blogId;
    private String name;
    private String url;
    private String apiUrl;
    private String username;
    private String password;
    private int platform;
    private Set posts = new HashSet();
    private Set categories = new HashSet();
    private UserInfo userInfo;
    /**
     * Listeners registered through the methods below receive the events fired by the setters.
     */
    private PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);
    private String timeZone;

    public Blog() {
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        propertyChangeSupport.addPropertyChangeListener(listener);
    }

    public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        propertyChangeSupport.addPropertyChangeListener(propertyName, listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        propertyChangeSupport.removePropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        propertyChangeSupport.removePropertyChangeListener(propertyName, listener);
    }

    public void addPost(BlogPost post) {
        // Firing with null old and new values still notifies "posts" listeners, because
        // PropertyChangeSupport skips an event only when both values are non-null and equal.
        propertyChangeSupport.firePropertyChange("posts", null, null);
    }

    public void removePost(BlogPost post) {
        propertyChangeSupport.firePropertyChange("posts", null, null);
    }

    /**
     * Fetches the n most recent posts from the server, attaches each to this blog, and passes its
     * creation date with this blog to BlogUtil.adjustTimezoneFromServer.
     */
    public List getLastNPosts(int n) throws BlogOperationException {
        List<BlogPost> recentPosts = getApi().GetRecentPosts(getBlogId(), getUsername(), getPassword(), n);
        for (BlogPost recentPost : recentPosts) {
            recentPost.setBlog(this);
	        BlogUtil.adjustTimezoneFromServer(this, recentPost.getDateCreated());
        }
        return recentPosts;
    }

    /**
     * Maps the server's categories for the post onto this blog's cached Category instances by
     * equals. The returned set holds the cached objects, not the fresh server ones. Cost is post
     * categories times blog categories comparisons.
     */
    public Set getMTCategoriesForPost(BlogPost post) throws BlogOperationException {
        Logger.debug("Getting categories for '" + post + "'");
        List postCategories = getApi().getPostCategories(post.getPostId(), getUsername(), getPassword());
        Logger.debug("Post has " + Integer.toString(postCategories.size()) + " categories");

        Set blogCategories = getCategories();
        Set postCategs = new HashSet();

        for (Iterator iterator = postCategories.iterator(); iterator.hasNext();) {
            Category cat = (Category) iterator.next();
            cat.setBlog(this);
            for (Iterator iterator1 = blogCategories.iterator(); iterator1.hasNext();) {
                Category cat1 = (Category) iterator1.next();
                if (cat.equals(cat1)) postCategs.add(cat1);
            }
        }
        return postCategs;
    }

    /**
     * Reconciles the cache with the server list. Cached categories missing from the server are
     * detached from their posts and dropped, and new server categories are added. Matching cached
     * instances are kept, so posts that reference them stay valid.
     */
    public void refreshCategories() throws BlogOperationException {
        List categories = getApi().GetCategories(getBlogId(), getUsername(), getPassword());
        for (Iterator iterator = categories.iterator(); iterator.hasNext();) {
            Category category = (Category) iterator.next();
            category.setBlog(this);
        }
        for (Iterator iterator = getCategories().iterator(); iterator.hasNext();) {
            Category category = (Category) iterator.next();
            if (!categories.contains(category)) {
                Set posts = category.getPosts();
                // A cached category whose post set is null is left in the cache.
                if (posts != null) {
                    for (Iterator iterator2 = posts.iterator(); iterator2.hasNext();) {
                        BlogPost post = (BlogPost) iterator2.next();
                        post.getCategories().remove(category);
                    }
                    posts.clear();
                    // Removing through the iterator avoids a ConcurrentModificationException
                    // during the loop.
                    iterator.remove();
                }
            }
        }
        for (Iterator iterator1 = categories.iterator(); iterator1.hasNext();) {
            Category category = (Category) iterator1.next();
            // contains depends on Category equality, so an existing cached instance is kept rather
            // than replaced by the server copy.
            if (!getCategories().contains(category)) {
                this.categories.add(category);
            }
        }
    }

    public UserInfo getUserInfoFromServer() throws BlogOperationException {
        return getApi().GetUserInfo(getUsername(), getPassword());
    }

    public boolean supportsFileUploads() {
        return BlogPlatforms.supportsFileUploads(getPlatform());
    }

    /**
     * Reads the whole file into memory and sends it as a generic binary media object. The name is
     * URL-decoded first, so "my%20photo.jpg" becomes "my photo.jpg". The result is whatever
     * NewMediaObject returns.
     */
    public String uploadFile(File file, String fileName) throws BlogOperationException, IOException {
        BlogOperations api = getApi();

        BlogOperations.MediaObjectInfo mediaObjectInfo = new BlogOperations.MediaObjectInfo();
        mediaObjectInfo.name = URLDecoder.decode(fileName, "UTF-8");
        mediaObjectInfo.type = "application/octet-stream";

        FileChannel channel = new FileInputStream(file).getChannel();
        // ByteBuffer sizes are ints, so files larger than Integer.MAX_VALUE bytes are rejected
        // before allocation.
        if (file.length() > Integer.MAX_VALUE)
            throw new BlogOperationException("The file is too big");
        ByteBuffer buffer = ByteBuffer.allocate((int) file.length());
        try {
            channel.read(buffer);
        } finally {
            channel.close();
        }
        mediaObjectInfo.content = buffer.array();

        return api.NewMediaObject(getBlogId(), getUsername(), getPassword(), mediaObjectInfo);
    }

    /**
     * Builds a new SmartBlogApi on every call. A malformed API URL becomes a checked
     * BlogOperationException, while an unsupported platform becomes an unchecked RuntimeException
     * that callers declaring only BlogOperationException will not catch.
     */
    BlogOperations getApi() throws BlogOperationException {
        try {
            return new SmartBlogApi(getPlatform(), new URL(getApiUrl()));
        } catch (MalformedURLException e) {
            Logger.error("Blog's URL is malformed: " + url);
            throw new BlogOperationException("Blog's URL is malformed", e);
        } catch (BlogPlatformNotSupportedException e) {
            Logger.error("Blog's platform isn't supported: " + Integer.toString(getPlatform()));
            throw new RuntimeException("Blog's platform isn't supported", e);
        }
    }

    public String getApiUrl() {
        return apiUrl;
    }

    public void setApiUrl(String apiUrl) {
        String oldApiUrl = this.apiUrl;
        this.apiUrl = apiUrl;
        propertyChangeSupport.firePropertyChange("apiUrl", oldApiUrl, apiUrl);
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        String oldName = this.name;
        this.name = name;
        propertyChangeSupport.firePropertyChange("name", oldName, name);
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        String oldPassword = this.password;
        this.password = password;
        propertyChangeSupport.firePropertyChange("password", oldPassword, password);
    }

    public int getPlatform() {
        return platform;
    }

    public void setPlatform(int platform) {
        int oldPlatform = this.platform;
        this.platform = platform;
        // The ints are boxed, so an event fires only when the platform value actually changes.
        propertyChangeSupport.firePropertyChange("platform", oldPlatform, platform);
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        String oldUrl = this.url;
        this.url = url;
        propertyChangeSupport.firePropertyChange("url", oldUrl, url);
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String userName) {
        String oldUserName = this.username;
        this.username = userName;
        propertyChangeSupport.firePropertyChange("username", oldUserName, userName);
    }

    public Set getPosts() {
        return posts;
    }

    /**
     * Stores the given set reference as is; listeners receive null old and new values.
     */
    public void setPosts(Set posts) {
        this.posts = posts;
        propertyChangeSupport.firePropertyChange("posts", null, null);
    }

    public String getBlogId() {
        return blogId;
    }

    public void setBlogId(String blogId) {
        String oldBlogId = this.blogId;
        this.blogId = blogId;
        propertyChangeSupport.firePropertyChange("blogId", oldBlogId, blogId);
    }

    public Set getCategories() {
        return categories;
    }

    public void setCategories(Set categories) {
        this.categories = categories;
        propertyChangeSupport.firePropertyChange("categories", null, null);
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(UserInfo userInfo) {
        UserInfo oldUserInfo = this.userInfo;
        this.userInfo = userInfo;
        propertyChangeSupport.firePropertyChange("userInfo", oldUserInfo, userInfo);
    }

    public void setTimeZone(String timeZone) {
        String oldTimeZone = this.timeZone;
        this.timeZone = timeZone;
        propertyChangeSupport.firePropertyChange("timeZone", oldTimeZone, timeZone);
    }

    public String getTimeZone() {
        return timeZone;
    }

    /**
     * Two blogs are equal when API URL, blog id and username all match; name, password and
     * platform are not compared. The argument is cast to Blog.
     */
    public boolean equals(Object o) {
        if (o == null) return false;
        if (this == o) return true;
        Blog b = (Blog) o;
        if (!getApiUrl().equals(b.getApiUrl())) return false;
        if (!getBlogId().equals(b.getBlogId())) return false;
        if (!getUsername().equals(b.getUsername())) return false;
        return true;
    }

    /**
     * Hashes the same three fields as equals, keeping the two consistent. For example, API URL
     * "a", id "1" and user "bob" hash the string "a1bob".
     */
    public int hashCode() {
        String hash = new String(getApiUrl());
        hash = hash + getBlogId() + getUsername();
        return hash.hashCode();
    }

    /**
     * Shows the display name, so a blog with no name prints as null.
     */
    public String toString() {
        return getName();
    }

}

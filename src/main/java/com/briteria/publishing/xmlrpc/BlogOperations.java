/*
 * Declares the client side of a blog's publishing API. Each call passes the account's username and
 * password along with the blog or post id, and failures surface as BlogOperationException or one
 * of its subclasses.
 */
package com.briteria.publishing.xmlrpc;

import com.briteria.data.BlogPost;
import com.briteria.data.UserInfo;

import java.util.List;
import java.util.Vector;

/**
 * The publishing operations that every blog API offers, or refuses with
 * BlogOperationNotSupportedException.
 */
public interface BlogOperations
{
    public List GetUsersBlogs(String username, String password) throws BlogOperationException;

    public UserInfo GetUserInfo(String username, String password) throws BlogOperationException;

    /**
     * Returns the server's id for the new post; publish tells the server whether to publish the
     * post or only store it.
     */
    public String NewPost(String blogId, String username, String password, BlogPost post, boolean publish) throws BlogOperationException;

    public boolean EditPost(String postId, String username, String password, BlogPost post, boolean publish) throws BlogOperationException;

    public BlogPost GetPost(String postId, String username, String password) throws BlogOperationException;

    public boolean DeletePost(String postId, String username, String password) throws BlogOperationException;

    /**
     * numberOfPosts is the count asked of the server; BloggerAPI returns BlogPost objects built
     * from the answer.
     */
    public List GetRecentPosts(String blogId, String username, String password, int numberOfPosts) throws BlogOperationException;

    public String NewMediaObject(String blogId, String username, String password, MediaObjectInfo mediaObject) throws BlogOperationException;

    public List GetCategories(String blogId, String username, String password) throws BlogOperationException;

    public List getPostCategories(String postId, String username, String password) throws BlogOperationException;

    public void setPostCategories(String postId, String username, String password, Vector categories) throws BlogOperationException;

    /** A blog of the user's, as GetUsersBlogs lists it */
    public static class BlogInfo
    {
        /**
         * In BloggerAPI, id is the server's blogid turned into text, name is its blogName and url
         * is its url.
         */
        public String id;
        public String name;
        public String url;
    }

    /** A file to upload with NewMediaObject; url is set by the upload */
    public static class MediaObjectInfo
    {
        public String name;
        public String type;
        public byte[] content;
        public String url;
    }
}

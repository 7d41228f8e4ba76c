/*
 * Talks to a Blogger 1.0 XML-RPC server. Each call builds a positional parameter vector that
 * starts with the fixed APPKEY, runs it through execute with the expected result type, and turns
 * the returned structs into BlogInfo, UserInfo or BlogPost objects. Writing a post packs its title
 * into the content, and postFromStruct unpacks it again on reading. Media upload and the category
 * calls throw BlogOperationNotSupportedException without contacting the server.
 */
package com.briteria.publishing.xmlrpc;

import com.briteria.Logger;
import com.briteria.data.BlogPost;
import com.briteria.data.UserInfo;

import java.net.URL;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Implements the Blogger 1.0 XML-RPC API. The API has no title field: the
 * title travels in the content as a &lt;title&gt; element.
 */
public class BloggerAPI extends XmlRpcApi implements BlogOperations
{
    /**
     * Sent as the first parameter of every call built by params.
     */
    protected static final String APPKEY = "0123456789ABCDEF";

    /**
     * Non-greedy and DOTALL, so it takes only the first title element, even when that element
     * spans lines.
     */
    private static final Pattern TITLE = Pattern.compile("<title>(.*?)</title>", Pattern.DOTALL);

    public BloggerAPI(URL endpoint)
    {
        super(endpoint);
    }

    public BloggerAPI(URL endpoint, String user, String pass)
    {
        super(endpoint, user, pass);
    }

    /** The method's parameters: the appkey, then these */
    private Vector params(String... values)
    {
        // The Blogger methods read their parameters by position, so the appkey must stay first and
        // the values keep their given order.
        Vector methodParams = new Vector();
        methodParams.addElement(APPKEY);
        for (String value : values)
        {
            methodParams.addElement(value);
        }
        return methodParams;
    }

    // From: BlogOperations
    public List GetUsersBlogs(String un, String pw) throws BlogOperationException
    {
        Vector result = (Vector)execute("blogger.getUsersBlogs", params(un, pw), Vector.class);
        Vector blogs = new Vector(result.size());
        for (Iterator i = result.iterator(); i.hasNext();)
        {
            Hashtable blogStruct = (Hashtable)i.next();
            BlogInfo info = new BlogInfo();
            // toString accepts a blogid sent as either a string or a number.
            info.id = blogStruct.get("blogid").toString();
            info.name = (String)blogStruct.get("blogName");
            info.url = (String)blogStruct.get("url");
            blogs.add(info);
        }
        return blogs;
    }

    // From: BlogOperations
    public UserInfo GetUserInfo(String un, String pw) throws BlogOperationException
    {
        Hashtable result = (Hashtable)execute("blogger.getUserInfo", params(un, pw), Hashtable.class);
        UserInfo userInfo = new UserInfo();
        // userid is null-checked before toString; the other fields are plain casts and may stay
        // null.
        userInfo.id = (result.get("userid") == null) ? null : result.get("userid").toString();
        userInfo.nickname = (String)result.get("nickname");
        userInfo.url = (String)result.get("url");
        userInfo.email = (String)result.get("email");
        userInfo.firstName = (String)result.get("firstname");
        userInfo.lastName = (String)result.get("lastname");
        return userInfo;
    }

    // From: BlogOperations
    public String NewPost(String blogid, String un, String pw, BlogPost post, boolean publish)
        throws BlogOperationException
    {
        Vector methodParams = params(blogid, un, pw);
        // Title Hi and content <p>x</p> are sent as <title>Hi</title><p>x</p>; postFromStruct
        // splits them apart again.
        methodParams.addElement("<title>" + post.getTitle() + "</title>" + post.getContent());
        methodParams.addElement(new Boolean(publish));
        // the post id is a string, or an int on some servers (WordPress)
        try
        {
            // Calls the XML-RPC client directly instead of execute, so any result type is accepted
            // and turned into text. Every failure is logged and rethrown as
            // BlogOperationException.
            return xmlrpc.execute("blogger.newPost", methodParams).toString();
        }
        catch (Exception ex)
        {
            Logger.error("Error calling method", ex);
            throw new BlogOperationException(ex.getMessage(), ex);
        }
    }

    // From: BlogOperations
    public boolean EditPost(String postid, String un, String pw, BlogPost post, boolean publish)
        throws BlogOperationException
    {
        Vector methodParams = params(postid, un, pw);
        methodParams.addElement("<title>" + post.getTitle() + "</title>" + post.getContent());
        methodParams.addElement(new Boolean(publish));
        return (Boolean)execute("blogger.editPost", methodParams, Boolean.class);
    }

    // From: BlogOperations
    public boolean DeletePost(String postid, String un, String pw) throws BlogOperationException
    {
        Vector methodParams = params(postid, un, pw);
        // The trailing true is the publish flag that blogger.deletePost takes last.
        methodParams.addElement(Boolean.TRUE);
        return (Boolean)execute("blogger.deletePost", methodParams, Boolean.class);
    }

    // From: BlogOperations
    public BlogPost GetPost(String postid, String un, String pw) throws BlogOperationException
    {
        Hashtable result = (Hashtable)execute("blogger.getPost", params(postid, un, pw), Hashtable.class);
        return postFromStruct(result);
    }

    // From: BlogOperations
    public List GetRecentPosts(String blogid, String un, String pw, int n) throws BlogOperationException
    {
        Vector methodParams = params(blogid, un, pw);
        // n is boxed so that the XML-RPC layer sends it as an int.
        methodParams.addElement(new Integer(n));
        Vector result = (Vector)execute("blogger.getRecentPosts", methodParams, Vector.class);
        Vector posts = new Vector(result.size());
        for (Iterator i = result.iterator(); i.hasNext();)
        {
            posts.add(postFromStruct((Hashtable)i.next()));
        }
        return posts;
    }

    private BlogPost postFromStruct(Hashtable struct)
    {
        BlogPost post = new BlogPost();
        post.setPostId(struct.get("postid").toString());
        // A missing userid leaves the author empty rather than null.
        post.setAuthor((struct.get("userid") == null) ? "" : struct.get("userid").toString());
        // dateCreated must arrive already decoded as a java.util.Date, as XML-RPC dateTime values
        // are.
        post.setDateCreated((Date)struct.get("dateCreated"));
        String content = (String)struct.get("content");
        Matcher m = TITLE.matcher(content);
        // <title>Hi</title>Body gives title Hi and content Body; without a title element the title
        // stays unset and the content is kept whole.
        if (m.find())
        {
            post.setTitle(m.group(1));
            content = content.substring(0, m.start()) + content.substring(m.end());
        }
        // Category elements are stripped from the content. The dot here does not cross line
        // breaks, so only a category element written on one line is removed.
        post.setContent(content.replaceAll("<category>.*?</category>", ""));
        return post;
    }

    // From: BlogOperations
    public String NewMediaObject(String blogid, String un, String pw, MediaObjectInfo moi)
        throws BlogOperationException
    {
        // Thrown before anything is sent, as are the three category operations below.
        throw new BlogOperationNotSupportedException();
    }

    // From: BlogOperations
    public List GetCategories(String blogid, String un, String pw) throws BlogOperationException
    {
        throw new BlogOperationNotSupportedException();
    }

    // From: BlogOperations
    public List getPostCategories(String postid, String un, String pw) throws BlogOperationException
    {
        throw new BlogOperationNotSupportedException();
    }

    // From: BlogOperations
    public void setPostCategories(String postid, String un, String pw, Vector categories)
        throws BlogOperationException
    {
        throw new BlogOperationNotSupportedException();
    }
}

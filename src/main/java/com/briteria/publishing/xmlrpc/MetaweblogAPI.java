/*
 * Implements the MetaWeblog operations on top of BloggerAPI by turning BlogPost and
 * MediaObjectInfo values into positional XML-RPC parameter vectors and turning the replies back
 * into BlogPost, Category and URL values. Each method fills a Vector in the exact order the remote
 * method expects, calls the inherited execute with the method name and the class it expects back,
 * then casts and converts the result. GetPost and GetRecentPosts both pass reply structs through
 * BlogPostFromHashtable, so a change to how posts are read lands in one place.
 */
package com.briteria.publishing.xmlrpc;

import com.briteria.data.BlogPost;
import com.briteria.data.Category;

import java.net.URL;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

/**
 * A subclass to provide the functionality to the XMLRPC Metaweblog API.
 */
public class MetaweblogAPI extends BloggerAPI
{
    /**
     * Constructor.
     *
     * @param endpoint is the url to use for the method endpoint.
     */
    public MetaweblogAPI(URL endpoint)
    {
        super(endpoint);
    }
    
    /**
     * Constructor with credentials.
     *
     * @param endpoint is the url to use for the method endpoint.
     * @param user is a username to use for authentication.
     * @param pass is a password to use for authentication.
     */
    public MetaweblogAPI(URL endpoint, String user, String pass)
    {
        super(endpoint, user, pass);
    }
    
    // From: BlogOperations
    public String NewPost(String blogid, String un, String pw, BlogPost post, boolean publish) 
        throws BlogOperationException
    {
        // Parameters are positional: blog id, user name, password, the post struct, then the
        // publish flag, in that order.
        Vector<Object> methodParams = new Vector<Object>();
        
        methodParams.addElement(blogid);
        methodParams.addElement(un);
        methodParams.addElement(pw);
        
        Hashtable<String, Object> blogPostParams = new Hashtable<String, Object>();
        blogPostParams.put("author",post.getAuthor());
        blogPostParams.put("title", post.getTitle());
        blogPostParams.put("description", post.getContent());
        // The post struct keys are author, title, description and dateCreated;
        // BlogPostFromHashtable reads title, description and dateCreated back under the same keys.
        blogPostParams.put("dateCreated", post.getDateCreated());

        Set<Category> categories=post.getCategories();
        // post.getCategories() must not be null, and the categories key is only added when the set
        // has members, so an empty set sends no categories entry at all.
        if (categories.size()>0)
        {
            Vector<String> categoryStrings=new Vector<String>(categories.size());
            for (Category category : categories)
            {
                // Only category names are sent, not ids, and their order follows the Set's
                // iteration order.
                categoryStrings.add(category.getName());
            }
            
            blogPostParams.put("categories",categoryStrings);
        }

        methodParams.addElement(blogPostParams);
        methodParams.addElement(new Boolean(publish));
        
        // The reply is cast to String and returned as the new post's id.
        return (String)execute("metaWeblog.newPost", methodParams, String.class);
    }

    // From: BlogOperations
    public boolean EditPost(String blogid, String un, String pw, BlogPost post, boolean publish) 
        throws BlogOperationException
    {
        // Same layout as NewPost, but the first element is whatever the caller passes as blogid.
        Vector<Object> methodParams = new Vector<Object>();
        
        methodParams.addElement(blogid);
        methodParams.addElement(un);
        methodParams.addElement(pw);
        
        Hashtable<String, Object> blogPostParams = new Hashtable<String, Object>();
        
        blogPostParams.put("author", post.getAuthor());
        blogPostParams.put("title", post.getTitle());
        blogPostParams.put("description", post.getContent());
        blogPostParams.put("dateCreated", post.getDateCreated());

        // Categories are handled exactly as in NewPost: names only, and omitted when the set is
        // empty.
        Set<Category> categories=post.getCategories();
        if (categories.size()>0)
        {
            Vector<String> categoryStrings=new Vector<String>(categories.size());
            for (Category category : categories)
            {
                categoryStrings.add(category.getName());
            }

            blogPostParams.put("categories",categoryStrings);
        }

        methodParams.addElement(blogPostParams);
        methodParams.addElement(new Boolean(publish));
        
        // The returned boolean tells whether the edit succeeded
        Boolean result = (Boolean)execute("metaWeblog.editPost", methodParams, Boolean.class);

        // The Boolean is unboxed on return, so a null result would throw a NullPointerException
        // here.
        return result;       
    }
    
    // From: BlogOperations
    public boolean DeletePost(String postid, String un, String pw) 
        throws BlogOperationException
    {
        Vector<Object> methodParams = new Vector<Object>();

        // Unlike the other calls in this class, the list starts with APPKEY, giving four
        // parameters: APPKEY, post id, user name, password.
        methodParams.addElement(APPKEY);
        methodParams.addElement(postid);
        methodParams.addElement(un);
        methodParams.addElement(pw);

        // Perform the execute and retrieve the result of the method
        Boolean result = (Boolean)execute("metaWeblog.deletePost", methodParams, Boolean.class);
        
        // Assume everything went ok if a boolean value is returned and is true
        return result;
    }
    
    // From: BlogOperations
    public BlogPost GetPost(String postid, String un, String pw) throws BlogOperationException
    {
        Vector<Object> methodParams = new Vector<Object>();
        
        // getPost takes no blog id, only the post id and the credentials.
        methodParams.addElement(postid);
        methodParams.addElement(un);
        methodParams.addElement(pw);
        
        Hashtable result = (Hashtable)execute("metaWeblog.getPost", methodParams, Hashtable.class);
        return BlogPostFromHashtable(result);

    }
    

    // From: BlogOperations
    public List GetRecentPosts(String blogid, String un, String pw, int n)
        throws BlogOperationException
    {
        Vector<Object> methodParams = new Vector<Object>();
                
        methodParams.addElement(blogid);
        methodParams.addElement(un);
        methodParams.addElement(pw);
        // n is sent as the maximum number of posts to return; the list's initial capacity is also
        // n, but its final size follows the server's reply.
        methodParams.addElement(new Integer(n));
        
        Vector theResult = (Vector)execute("metaWeblog.getRecentPosts", methodParams, Vector.class);

        // Iterate through the Vector of recent posts and generate BlogPost objects
        Vector<BlogPost> polishedResult=new Vector<BlogPost>(n);
        // Every element is cast to Hashtable and converted in reply order, so the returned list
        // keeps the server's ordering.
        for (Iterator i = theResult.iterator(); i.hasNext();)
        {
            polishedResult.add(BlogPostFromHashtable((Hashtable)i.next()));
        }

        return polishedResult;
    }


    // From: BlogOperations
    public String NewMediaObject(String blogid, String un, String pw, MediaObjectInfo moi) 
        throws BlogOperationException
    {
        Vector<Object> methodParams = new Vector<Object>();
                
        methodParams.addElement(blogid);
        methodParams.addElement(un);
        methodParams.addElement(pw);
        
        // The struct holds name, type and bits, the last being moi.content as supplied by the
        // caller.
        Hashtable<String, Object> mediaObjectParams = new Hashtable<String, Object>(3);
        
        mediaObjectParams.put("name", moi.name);
        mediaObjectParams.put("type", moi.type);        
        mediaObjectParams.put("bits", moi.content);                                
        
        methodParams.addElement(mediaObjectParams);
        
        Hashtable result = (Hashtable)execute("metaWeblog.newMediaObject", methodParams, Hashtable.class);
        
        // The URL is also stored back into moi, so the caller's object carries it after the call.
        moi.url = (String)result.get("url");
        return moi.url;
    }

    // From: BlogOperations
    public List GetCategories(String blogid, String un, String pw) 
        throws BlogOperationException
    {
        Vector<Object> methodParams = new Vector<Object>();
         
        methodParams.addElement(blogid);
        methodParams.addElement(un);
        methodParams.addElement(pw);
                                                                
        // Each element of the reply is a struct describing one category.
        Vector theResult = (Vector)execute("metaWeblog.getCategories", methodParams, Vector.class);
        Vector<Category> polishedResult=new Vector<Category>(theResult.size());
        for (Iterator i = theResult.iterator(); i.hasNext();)
        {
            Hashtable categoryHashtable=(Hashtable)i.next();
            // an int on some servers (WordPress)
            String categoryId=(categoryHashtable.get("categoryId")==null)?null:categoryHashtable.get("categoryId").toString();
            // Fall back to the description when no categoryId is sent
            if(categoryId==null)
            {
                // With no categoryId, the description serves as both id and name: a struct with
                // only description News gives Category("News", "News").
                categoryId=(String)categoryHashtable.get("description");
            }
            Category category=new Category(categoryId,(String)categoryHashtable.get("description"));
            polishedResult.add(category);
        }
        
        return polishedResult;
    }

    /**
     * Helper method for converting XMLRPC Hashtables into BlogPost objects 
     * 
     * @param orig is the hashtable to parse.
     * @return a BlogPost object based on the passed data.
     */
    protected BlogPost BlogPostFromHashtable(Hashtable orig)
    {
        BlogPost b = new BlogPost();

        // postid, title and description are read with toString, so a reply missing any of them
        // throws a NullPointerException.
        b.setPostId(orig.get("postid").toString());
        b.setTitle(orig.get("title").toString());
        b.setContent(orig.get("description").toString());
        // dateCreated is expected to arrive already as a Date object and is cast directly.
        b.setDateCreated((Date)orig.get("dateCreated"));
        b.setLink((String)orig.get("link"));
        // The author comes from the userid field of the reply.
        b.setAuthor((String) orig.get("userid"));
        
        // The reply lists categories by name only, so each name is used as both id and name. When
        // the key is absent, setCategories is not called and the post keeps its existing
        // categories.
        Vector categories=(Vector) orig.get("categories");
        if (categories!=null)
        {
            Vector<Category> categoryVector=new Vector<Category>(categories.size());
            for (Iterator i=categories.iterator();i.hasNext();)
            {
                String categoryName=(String)i.next();
                categoryVector.add(new Category(categoryName,categoryName));
            }

            b.setCategories(new HashSet<Category>(categoryVector));
        }

        
        return b;
    }
}

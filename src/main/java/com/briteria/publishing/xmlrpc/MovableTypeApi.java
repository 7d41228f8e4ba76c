/*
 * Wraps the MovableType XML-RPC methods on top of the MetaWeblog client it extends. Each public
 * method builds a positional argument Vector, usually id, username and password. It passes that
 * Vector to the inherited execute call, together with a method name and the expected result class,
 * and turns returned structs into BlogPost or Category objects. Creating and editing posts use the
 * metaWeblog method names but add mt_ fields to the content struct. Reading a full post goes
 * through BlogPostFromHashtable. The constructors only hand the server URL and optional
 * credentials to the superclass and keep no state of their own.
 */
package com.briteria.publishing.xmlrpc;

import com.briteria.data.BlogPost;
import com.briteria.data.Category;

import java.net.URL;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/*
 * Implements the MovableType API.
 */
public class MovableTypeApi extends MetaweblogAPI
{    
    public MovableTypeApi(URL serverUrl)
    {
        super(serverUrl);
    }
    
    /**
     * These credentials go to the superclass and are separate from the username and password that
     * the methods below place in their XML-RPC argument lists.
     */
    public MovableTypeApi(URL serverUrl, String username, String password)
    {
        super(serverUrl, username, password);
    }  
    
    // args: blogid, username, password, content (struct), publish (bool)
    public String NewPost(String blogid, String username, String password,
            BlogPost post, boolean publish) throws BlogOperationException
    {
        // XML-RPC arguments are positional, so blogid, username, password, the content struct and
        // the publish flag must be added in exactly this order.
        Vector args = new Vector();
        args.addElement(blogid);
        args.addElement(username);
        args.addElement(password);  
        
        // metaweblog api
        Hashtable content = new Hashtable();
        // Hashtable rejects null values, so every getter used to fill this struct must return
        // non-null or put throws NullPointerException; absent fields are not skipped.
        content.put("author", post.getAuthor());
        content.put("title", post.getTitle());
        content.put("description", post.getContent());
        content.put("dateCreated", post.getDateCreated());
        
        // movabletype api
        content.put("mt_allow_comments", new Boolean(post.isAllowComments()));
        // Flags are wrapped as Boolean objects because the struct holds only objects; the XML-RPC
        // library sends them as booleans.
        content.put("mt_allow_pings", new Boolean(post.isAllowTrackbacks()));
        content.put("mt_text_more", post.getTextMore());
        content.put("mt_excerpt", post.getExcerpt());
        content.put("mt_keywords", post.getKeywords());
        content.put("mt_convert_breaks", post.getConvertBreaks());
        
        // Trackback URLs are held as one space-separated string and sent as an array only when
        // non-empty; for example "a b" becomes a two-element array, while a doubled space leaves
        // an empty element between them because split keeps inner empty strings.
        if (null != post.getTrackbackUrls() && post.getTrackbackUrls().length() > 0)
        {
            Vector trackbackUrls = new Vector();
            String[] splitUrls = post.getTrackbackUrls().split(" ");
            for (int i = 0; i < splitUrls.length; i++)
            {
                trackbackUrls.add(splitUrls[i]);
            }  
        
            content.put("mt_tb_ping_urls", trackbackUrls);          
        }
        
        args.addElement(content);
        args.addElement(new Boolean(publish));
        
        // The new post id is requested as a String result.
        return(String)execute("metaWeblog.newPost", args, String.class);
    }
    
    // args: postid, username, password, content (struct), publish (bool)
    public boolean EditPost(String postid, String username, String password,
            BlogPost post, boolean publish) throws BlogOperationException
    {
        // Same struct layout as NewPost, but the first argument is the id of the post to replace
        // rather than the blog id.
        Vector args = new Vector();
        args.addElement(postid);
        args.addElement(username);
        args.addElement(password);   
        
        // metaweblog api
        Hashtable content = new Hashtable();
        content.put("author", post.getAuthor());
        content.put("title", post.getTitle());
        content.put("description", post.getContent());
        content.put("dateCreated", post.getDateCreated());
                
        // movabletype api
        content.put("mt_allow_comments", new Boolean(post.isAllowComments()));
        content.put("mt_allow_pings", new Boolean(post.isAllowTrackbacks()));
        content.put("mt_text_more", post.getTextMore());
        content.put("mt_excerpt", post.getExcerpt());
        content.put("mt_keywords", post.getKeywords());
        content.put("mt_convert_breaks", post.getConvertBreaks());
        
        if (null != post.getTrackbackUrls() && post.getTrackbackUrls().length() > 0)
        {
            Vector trackbackUrls = new Vector();
            String[] splitUrls = post.getTrackbackUrls().split(" ");
            for (int i = 0; i < splitUrls.length; i++)
            {
                trackbackUrls.add(splitUrls[i]);
            }  
            
            content.put("mt_tb_ping_urls", trackbackUrls);            
        }                
        
        args.addElement(content);
        args.addElement(new Boolean(publish));      
        
        // The Boolean result is auto-unboxed into the primitive return value.
        return(Boolean)execute("metaWeblog.editPost", args, Boolean.class); 
    }
    
    // args: postid, username, password
    public BlogPost GetPost(String postid, String username, String password)
            throws BlogOperationException
    {
        Vector args = new Vector();
        args.addElement(postid);
        args.addElement(username);
        args.addElement(password);               
        
        // The struct is converted field by field; BlogPostFromHashtable decides which keys are
        // required.
        Hashtable postStruct = (Hashtable)execute("metaWeblog.getPost", args, Hashtable.class);
        return(BlogPostFromHashtable(postStruct));
    }
    
    // args: blogid, username, password, numberOfPosts
    // Only the date, author, postid and title of each post are read; no content.
    public Vector getRecentPostTitles(String blogid, String username, String password,  
            int numberOfPosts)  throws BlogOperationException
    {
        Vector args = new Vector();
        args.addElement(blogid);
        args.addElement(username);
        args.addElement(password);
        args.addElement(new Integer(numberOfPosts));    
        
        Vector result = (Vector)execute("mt.getRecentPostTitles", args, Vector.class);
        // numberOfPosts only sets the initial capacity here; a negative count makes this
        // constructor throw IllegalArgumentException after the remote call has already run.
        Vector posts = new Vector(numberOfPosts);
        Iterator iter = result.iterator();
        while(iter.hasNext())
        {
            Hashtable postHash = (Hashtable)iter.next();
            BlogPost post = new BlogPost();
            post.setDateCreated((Date)postHash.get("dateCreated"));
            post.setAuthor((String)postHash.get("userid"));
            // postid is read through toString so both string and integer ids work; a struct
            // without postid throws NullPointerException.
            post.setPostId(postHash.get("postid").toString());
            post.setTitle((String)postHash.get("title"));
            posts.add(post);
        }
        
        return(posts);
    }
    
    // args: blogid, username, password
    public List GetCategories(String blogid, String username, String password) 
            throws BlogOperationException
    {
        Vector args = new Vector();
        args.addElement(blogid);
        args.addElement(username);
        args.addElement(password);  
        
        // Each element of the result is expected to be a struct holding categoryId and
        // categoryName.
        Vector result = (Vector)execute("mt.getCategoryList", args, Vector.class);
        Vector cats = new Vector();
        Iterator iter = result.iterator();
        while(iter.hasNext())
        {
            Hashtable catHash = (Hashtable)iter.next();
            // categoryId goes through toString for the same reason as postid, whereas categoryName
            // is cast and may be null.
            Category cat = new Category(catHash.get("categoryId").toString(),
                    (String)catHash.get("categoryName"));
            cats.add(cat);
        }
        
        return(cats);
    }

    // args: postid, username, password.
    public List getPostCategories(String postid, String username, String password) 
            throws BlogOperationException
    {
        Vector args = new Vector();
        args.addElement(postid);
        args.addElement(username);
        args.addElement(password);  
        
        Vector result = (Vector)execute("mt.getPostCategories", args, Vector.class);
        Vector cats = new Vector();
        Iterator iter = result.iterator();
        while(iter.hasNext())
        {
            Hashtable catHash = (Hashtable)iter.next();
            Category cat = new Category(catHash.get("categoryId").toString(),
                    (String)catHash.get("categoryName"));
         
            // Server may not return isPrimary, default to false.
            if (null != catHash.get("isPrimary"))
            {
                    cat.setPrimary((Boolean)catHash.get("isPrimary"));
            }
            else
            {
                    cat.setPrimary(false);
            }
            
            cats.add(cat);
        }
        
        return(cats);
    }
    
    // args: postid, username, password, category[]
    public void setPostCategories(String postid, String username, String password, 
            Vector categories) throws BlogOperationException
    {
        Vector args = new Vector();
        args.addElement(postid);
        args.addElement(username);
        args.addElement(password);              
   
        // Each Category becomes a struct with its categoryId, plus isPrimary=true only when
        // primary; for two categories with the second primary, this sends {categoryId} and
        // {categoryId, isPrimary}.
        Vector catArray = new Vector(categories.size());
        Iterator iter = categories.iterator();
        while(iter.hasNext())
        {
            Category category = (Category)iter.next();
            Hashtable catHash = new Hashtable(3);
            // categoryId must be non-null because Hashtable rejects null values.
            catHash.put("categoryId", category.getCategoryId());
            if (category.isPrimary()) {catHash.put("isPrimary", new Boolean(true));}
            catArray.add(catHash);
        }
        args.addElement(catArray);
        
        // The Boolean result is requested but then discarded, so errors show only as a thrown
        // BlogOperationException.
        execute("mt.setPostCategories", args, Boolean.class); 
    }
    
    // args: none
    public Vector supportedMethods() throws BlogOperationException
    {
        Vector args = new Vector();
        // No arguments or credentials are sent, and the result vector is returned as received.
        Vector result = (Vector)execute("mt.supportedMethods", args, Vector.class);
        return(result);
    }
    
    // args: none
    public Vector supportedTextFilters() throws BlogOperationException
    {
        Vector args = new Vector();
        Vector result = (Vector)execute("mt.supportedTextFilters", args, Vector.class);
        return(result);
    }
    
    // args: postid
    public Vector getTrackbackPings(String postid) throws BlogOperationException
    {
        Vector args = new Vector();
        // Only the post id is sent, without username or password.
        args.addElement(postid);
        
        Vector result = (Vector)execute("mt.getTrackbackPings", args, Vector.class);
        return(result);
    }
    
    // args: postid, username, password    
    public void publishPost(String postid, String username, String password) 
            throws BlogOperationException
    {
        Vector args = new Vector();
        args.addElement(postid);
        args.addElement(username);
        args.addElement(password);            
        
        // Publishes an already stored post; the Boolean result is discarded as in
        // setPostCategories.
        execute("mt.publishPost", args, Boolean.class); 
    } 
    
    /**
     * Required keys postid, title and description are read through toString, so a struct missing
     * any of them throws NullPointerException; link, userid and the mt_ text fields are cast and
     * may stay null.
     */
    protected BlogPost BlogPostFromHashtable(Hashtable postStruct)
    {
        BlogPost post = new BlogPost();
        
        post.setPostId(postStruct.get("postid").toString());              
        post.setTitle(postStruct.get("title").toString());
        post.setContent(postStruct.get("description").toString());
        post.setDateCreated((Date)postStruct.get("dateCreated"));
        post.setLink((String)postStruct.get("link"));
        post.setAuthor((String)postStruct.get("userid"));    
        
        // Movable type extensions
        
        post.setExcerpt((String)postStruct.get("mt_excerpt"));
        post.setTextMore((String)postStruct.get("mt_text_more"));
        post.setKeywords((String)postStruct.get("mt_keywords"));
        
        String convertBreaks = (String)postStruct.get("mt_convert_breaks");
        if (null == convertBreaks)
        {
            // An absent mt_convert_breaks is stored as "0", so the returned post never carries
            // null for it.
            convertBreaks = "0";
        }
        
        post.setConvertBreaks(convertBreaks);
        
        // Comment and ping flags are read as integers, not the Booleans NewPost sends; any
        // positive value means allowed, so 1 gives true and 0 false, and an absent key leaves the
        // BlogPost's own value unchanged.
        Integer allowComments = (Integer)postStruct.get("mt_allow_comments");
        if (null != allowComments)
        {
            post.setAllowComments(allowComments.intValue() > 0);
        }
        
        Integer allowTrackbacks = (Integer)postStruct.get("mt_allow_pings");
        if (null != allowTrackbacks)
        {
            post.setAllowTrackbacks(allowTrackbacks.intValue() > 0);
        }        
        
        return(post);
    }    
}

package com.briteria.publishing;

import com.google.gdata.client.GoogleService;
import com.google.gdata.data.DateTime;
import com.google.gdata.data.Entry;
import com.google.gdata.data.Feed;
import com.google.gdata.data.HtmlTextConstruct;
import com.google.gdata.data.Person;
import com.google.gdata.data.PlainTextConstruct;
import com.google.gdata.data.TextContent;
import com.google.gdata.data.XhtmlTextConstruct;
import com.google.gdata.util.AuthenticationException;
import com.briteria.data.BlogPost;
import com.briteria.data.UserInfo;
import com.briteria.publishing.xmlrpc.BlogOperationException;
import com.briteria.publishing.xmlrpc.BlogOperationNotSupportedException;
import com.briteria.publishing.xmlrpc.BlogOperations;

import java.net.URL;
import java.util.Date;
import java.util.List;
import java.util.Vector;

/**
 * BloggerGData implements {@link BlogOperations} for Google's and Blogger's GData API
 */
public class BloggerGData implements BlogOperations {
            
    protected final static String serviceName = "blogger";
    protected final static String applicationName = "Briteria-Briteria-3";
    protected final static int connectTimeout = 30000; //miliseconds
    protected final static int readTimeout = 30000; //miliseconds


        
    /**
     * Creates an instance of <code>BloggerGData</code> with default logic
     * @param url - URL of GData interface for Blogger
     */    
    public BloggerGData(URL url) {
    }

    /**
     * Creates an instance of <code>BloggerGData</code> with default logic
     * @param url - URL of GData interface for Blogger
     */    
    public BloggerGData(URL url, String username, String password) {
    	
    }    
    
    
    /**
     * throws BlogOperationException with the message of the passed exception.
     * @param e - exception
     * @throws BlogOperationException - with the message of the passed exception.
     */
    private void throwGDataError(Exception e) throws BlogOperationException {
        // Always throws, so no caller ever continues past it. An exception with a null message is
        // reported by its toString, and the original is kept as the cause.
        throw new BlogOperationException( (e.getMessage() == null ? e.toString() : e.getMessage() ), e);        
    }
    
    
    /**
     * creates a new GoogleService object, specifying the serviceName and ApplicationName
     * sets username and password
     * @param username
     * @param password
     * @return GoogleService - new Google Service
     * @throws BlogOperationException - authentication fails
     */
    private GoogleService GetGoogleService(String username, String password) throws BlogOperationException {
    	GoogleService gs = null;
    	try
    	{
           gs = new GoogleService(serviceName, applicationName);
           // Connect and read each time out after 30000 ms, which is 30 seconds.
           gs.setConnectTimeout(connectTimeout);
           gs.setReadTimeout(readTimeout);
           // setUserCredentials signs in at once, so bad credentials fail here before any feed is
           // requested.
           gs.setUserCredentials(username, password);    		
    	} 
    	catch(AuthenticationException ae)
    	{
            // The cause is dropped; callers see only this fixed message.
            throw new BlogOperationException("Authentication Failed." );
    		
    	}
    	catch(Exception e)
    	{
    		throwGDataError(e);
    	}
    	
    	// Never null, since every failure above throws.
    	return gs;    	
    }
    
    
    /**
     * <p>Publishes a single post/entry to the specified blog and returns the URI of the newly created post.
     * </p>
     * @param blogId - Blog Id
     * @param username - Username
     * @param password - Password
     * @param post {@link BlogPost} to publish on blog
     * @param publish - shouldPublish
     * @return - URI to the newly created post
     */
    public String NewPost(String blogId, String username, String password, BlogPost post, boolean publish)  throws BlogOperationException {
        Entry myEntry = new Entry();
        GoogleService gs = GetGoogleService(username, password);
        try
        {
            // blogId goes into the path as is, so it must be the bare id that GetUsersBlogs
            // returns.
            URL postUrl = new URL("https://www.blogger.com/feeds/" + blogId + "/posts/full");
            // Set the title and content of the entry.
            myEntry.setTitle(new PlainTextConstruct(post.getTitle()));
            myEntry.setContent(new HtmlTextConstruct(post.getContent()));
            // Draft is the inverse of publish: false creates an unpublished draft.
            myEntry.setDraft(Boolean.valueOf(!publish));

            // The login name is stored as the author's email, and the display name comes from the
            // post.
            Person author = new Person( post.getAuthor() , null , username);
            // TODO - can I set/modify the the DateCreated
            // TODO - what if user has an email address different to the username?
            myEntry.getAuthors().add(author );
            
            // Ask the service to insert the new entry.
            myEntry = gs.insert(postUrl, myEntry);
           
        } catch (Exception e)
        {
            throwGDataError(e);
        }        
        
        // The edit link of the entry the server returned is the post id that EditPost, GetPost and
        // DeletePost later parse as a URL.
        return myEntry.getEditLink().getHref();
    }  
    
    /**
     * <p>Replaces an existing post with this blog post.
     * </p>
     * @param postId - Post id to replace
     * @param username - Username
     * @param password - Password
     * @param post The post content to replace the existing post
     * @param publish Set to boolean true to attempt publishing the post, false for draft
     * @return true/false on success or failure
     * @throws BlogOperationException
     */
    public boolean EditPost(String postId, String username, String password, BlogPost post, boolean publish) throws BlogOperationException{
        GoogleService gs = GetGoogleService(username, password);
        try
        {
            // postId must be the full edit URL from NewPost or GetRecentPosts. A bare id fails
            // here as a malformed URL.
            URL editUrl = new URL(postId);

                        // A null DateTime makes the fetch unconditional, so the current entry is
                        // the one edited.
                        Entry entry = gs.getEntry( editUrl , Entry.class , (DateTime) null );
			entry.setTitle(new PlainTextConstruct(post.getTitle()));
			entry.setContent(new HtmlTextConstruct(post.getContent()));                        
			entry.setDraft(Boolean.valueOf(!publish));
                        // The post's author is added only when no existing author has exactly the
                        // same name. Existing authors are kept.
                        boolean isAuthor = false;
                        for(int i=0;i< entry.getAuthors().size();i++)
                        {
                            if( entry.getAuthors().get(i).getName().equals(post.getAuthor()) )
                                isAuthor = true;
                        }
                        if(!isAuthor)
                        {
                            Person a = new Person(post.getAuthor());
                            entry.getAuthors().add(a);
                        }
                        //TODO - need to set DataCreated? How does this work in Blogger? Cant find in UI
                        //TODO - how do we get DataCreated out of the post so it can be set anywhere other than in the UI?
			entry.update();
            // Failures always throw, so false is never returned.
            return true;
        }
        catch (Exception e)
        {
            throwGDataError(e);
            return false;
        }
    }
    
    /**
     * <p>Retrieves an existing post; the blog id is ignored.
     * </p>
     * @param blogId - blogId
     * @param postId - Post id to retrieve
     * @param username - Username
     * @param password - Password
     * @return BlogPost - the post
     * @throws BlogOperationException
     */
    public BlogPost GetPost(String blogId, String postId, String username, String password) throws BlogOperationException {
        // blogId is not needed because postId is already a full URL.
        return GetPost(postId , username, password);
    }
    
    /**
     * <p>Retrieves an existing post.
     * </p>
     * @param postId - Post id to retrieve
     * @param username - Username
     * @param password - Password
     * @return BlogPost - the post
     * @throws BlogOperationException
     */
    public BlogPost GetPost(String postId, String username, String password) throws BlogOperationException
    {
        Entry entry = null;
        try
        {
            GoogleService gs = GetGoogleService(username, password);
            // Sign-in happens inside this try, so its BlogOperationException is wrapped once more
            // by throwGDataError with the message kept. The other methods sign in outside their
            // try.
            entry = gs.getEntry(new URL(postId), Entry.class, (DateTime) null);
        }
        catch(Exception e)
        {
            throwGDataError(e);
        }
        BlogPost post = new BlogPost();
        if(entry != null)
        {
            post.setTitle(entry.getTitle().getPlainText());
            post.setDateCreated(new Date(entry.getPublished().getValue()));
            post.setContent( GooglePostContent(entry) );
            // This is the public page link, not the edit link used as postId.
            post.setLink(entry.getHtmlLink().getHref());
        }
        return post;
    }
    
    /**
     * Tries the content as HTML, then as XHTML, then as plain text, stopping at the first
     * non-empty result. Failed casts are ignored. Content that is not TextContent gives an empty
     * string.
     */
    private String GooglePostContent(Entry entry)
    {
        String postContent = "";
        if (entry.getContent() instanceof TextContent)
        {
            TextContent content = (TextContent) entry.getContent();
            try
            {
                // A construct that is not HTML throws ClassCastException here, which moves on to
                // the next form.
                postContent = ((HtmlTextConstruct)content.getContent()).getHtml();
            }
            //This could be either HTML or Text
            catch(Exception x1)
            {
            }
            if(postContent.length()==0)
            {
                try
                {
                    //This could be either HTML or Text
                    postContent = ((XhtmlTextConstruct)content.getContent()).getXhtml().getBlob().intern();
                }
                catch(Exception x2)
                {
                }
            }
            // Also reached when an HTML or XHTML form exists but is empty.
            if(postContent.length()==0)
                postContent = content.getContent().getPlainText();
        }
        return postContent;
    }
    
    /**
     * <p>Obtain a number of recent posts from the blog
     * </p>
     * @param blogId - Blog Id
     * @param username - Username
     * @param password - Password
     * @param numPosts The number of posts to obtain
     * @return Array of BlogPost objects
     * @throws BlogOperationException
     */
    public List GetRecentPosts(String blogId, String username, String password, int numPosts) throws BlogOperationException {
        int counter = 0;
        // numPosts is also the initial capacity, so a negative value throws
        // IllegalArgumentException here, outside the try and unwrapped.
        Vector dbPosts = new Vector(numPosts);
        List<Entry> posts = null;        
        GoogleService gs = GetGoogleService(username, password);        
        try
        {
            //Get feed with all posts for selected blog
            URL postFeedUrl = new URL("https://www.blogger.com/feeds/" + blogId + "/posts/full?max-results=" + numPosts);
            Feed resultFeed = gs.getFeed(postFeedUrl,Feed.class);
            posts = resultFeed.getEntries();

            for ( int i=0;i<posts.size() && counter<numPosts;i++ )
            {
                Entry entry = posts.get(i);
                //ignore drafts
                if ( !entry.isDraft() )
                {
                    BlogPost post = new BlogPost();
                    // The edit link becomes the postId that the other post methods accept.
                    post.setPostId(entry.getEditLink().getHref());
                    post.setContent( GooglePostContent(entry) );
	            post.setDateCreated(new Date(entry.getPublished().getValue()));
                    post.setLink(entry.getHtmlLink().getHref());
                    String author = "";
                    //only the first author is returned
                    if(entry.getAuthors().size() > 0)
                    {
                        // Only the first author is kept; an entry with none gets an empty string.
                        author = entry.getAuthors().get(0).getName();
                    }
                    post.setAuthor(author);
                    post.setTitle(entry.getTitle().getPlainText());
	            dbPosts.add(post);

                    counter++;
                }
                // drafts left posts to fetch: go on with the feed's next page
                if (i == posts.size() - 1 && counter < numPosts && resultFeed.getNextLink() != null)
                {
                    // This is reached only on the last entry of a page, while fewer than numPosts
                    // posts are kept and the server offers a next link. With no next link the
                    // result stays short.
                    resultFeed = gs.getFeed(new URL(resultFeed.getNextLink().getHref()), Feed.class);
                    posts = resultFeed.getEntries();
                    // Setting i to -1 lets the loop's i++ start the new page at index 0. For
                    // example, with numPosts 5 and a first page of 5 entries holding 2 drafts, 3
                    // posts are kept, the next page is fetched, and the loop stops once 2 more are
                    // kept. An empty next page ends the loop at once.
                    i = -1;
                }
            }
        }
        catch(Exception e)
        {
            throwGDataError(e);
        }

        return dbPosts;
    }



    public boolean DeletePost(String postId, String username, String password) throws BlogOperationException {
         GoogleService gs = GetGoogleService(username, password);
         try
         {
             URL editUrl = new URL(postId);
             gs.delete(editUrl);
             return true;
         }
         catch (Exception e)
         {
             throwGDataError(e);
             return false;
         }               
    } 
    
    /**
     * <p>Get the blogId from the <code>GetUsersBlogs()</code> of the <code>BlogOperations</code> 
     * to receive a list of information about the blogs a user has. 
     * </p>
     * @param username - may be your email
     * @param password - Password
     * @return Array of blogs
     * @throws BlogOperationException
     */
    public List GetUsersBlogs(String username, String password) throws BlogOperationException {

        GoogleService gs = GetGoogleService(username, password);
        Feed blogs = null;
        try
        {
            blogs = gs.getFeed(new URL("https://www.blogger.com/feeds/default/blogs"), Feed.class);
        }    
        catch(Exception e)
        {
            // The cause is dropped and only this fixed message is reported.
            throw new BlogOperationException("Failed to retrieve blogs.");
        }
        List entries = blogs.getEntries();
        Vector returnVector = new Vector(entries.size());
        for (int i = 0; i < entries.size(); i++)
        {
            Entry myEntry = (Entry) entries.get(i);
            BlogInfo blog = new BlogInfo();
            blog.url = myEntry.getHtmlLink().getHref();
            String blogIdFull = myEntry.getId();
            String blogId;
            // The blog id is cut from the entry id. An id containing "http" keeps the text after
            // the last slash, so ".../blogs/456" gives "456". Otherwise the text after "blog-" (5
            // characters) is kept, so "user-1.blog-456" gives "456". Any other id is used whole.
            // The "http" test wins when both match.
            if (blogIdFull.indexOf("http")>=0)
                blogId = blogIdFull.substring(blogIdFull.lastIndexOf("/") + 1);
            else if (blogIdFull.indexOf("blog-")>=0)
                blogId = blogIdFull.substring(blogIdFull.indexOf("blog-") + 5);
            else
                blogId = blogIdFull;
            
            blog.id = blogId;     
            blog.name = myEntry.getTitle().getPlainText();
            returnVector.addElement(blog);
        }        
        return returnVector;
    }

    /**
     * <p>Obtain information about a specific user</p>
     * <p>Google doesnt have nicknames</p>
     * @param nickname - username, also used as nickname and id
     * @param password - password
     * @return UserInfo object
     * @throws BlogOperationException
     */
    public UserInfo GetUserInfo(String nickname, String password) throws BlogOperationException {
        UserInfo ui = new UserInfo();
        GoogleService gs = GetGoogleService(nickname, password);
        Feed feed = null;
        try
        {
            feed = gs.getFeed(new URL("https://www.blogger.com/feeds/default/blogs"), Feed.class);
        } catch(Exception e)
        {
            throwGDataError(e);
        }
	Person a = null;
        // Fields come from the feed's first author. A missing author or field leaves an empty
        // string.
        if(feed.getAuthors().size() > 0)
        {
            a = feed.getAuthors().get(0);
        }
        String url = "";
        String email = "";
        String name = "";
        if(a != null)
        {
            url = (a.getUri() == null ? "" : a.getUri());
            email = (a.getEmail() == null ? "" : a.getEmail() );        
            name = (a.getName() == null ? "" : a.getName() );     
        }
        // The login name serves as both nickname and id. The author name is stored whole in
        // lastName, and firstName stays empty.
        ui.nickname = nickname;
        ui.id = nickname;
        ui.url = url;
        ui.email = email;
        ui.firstName = "";
        ui.lastName = name;       
                
	return ui;
    }

    
    /**
     * <p>Media objects are not supported</p>
     * @throws BlogOperationException - always
     */
      public String NewMediaObject(String blogId, String Username, String Password, MediaObjectInfo mediaObject)
            throws BlogOperationException {
            
             // Media objects and categories always throw here. SmartBlogApi sends no BLOGGER2
             // platform to these calls.
             throw new BlogOperationNotSupportedException();               
     }

    public java.util.List GetCategories(String blogId, String username, String password)
            throws BlogOperationException {
                throw new BlogOperationNotSupportedException();               
     }

    public java.util.List getPostCategories(String postId, String username, String password)
            throws com.briteria.publishing.xmlrpc.BlogOperationException {
            throw new BlogOperationNotSupportedException();         
    }

    public void setPostCategories(String postId, String username, String password,
            java.util.Vector categories)
            throws com.briteria.publishing.xmlrpc.BlogOperationException {
            throw new BlogOperationNotSupportedException();         
    }    
}

package com.briteria.publishing;

import com.briteria.data.BlogPost;
import com.briteria.data.UserInfo;
import com.briteria.publishing.xmlrpc.BlogOperationException;
import com.briteria.publishing.xmlrpc.BlogOperationNotSupportedException;
import com.briteria.publishing.xmlrpc.BlogOperations;
import com.briteria.publishing.xmlrpc.BloggerAPI;
import com.briteria.publishing.xmlrpc.LiveJournalAPI;
import com.briteria.publishing.xmlrpc.MetaweblogAPI;
import com.briteria.publishing.xmlrpc.MovableTypeApi;

import java.net.URL;
import java.util.List;
import java.util.Vector;

/**
 *
 * This class is a wrapper for BloggerAPI, MetaweblogAPI, MovableTypeApi,
 * BloggerGData, LiveJournalAPI and AtomApi.
 * SmartBlogApi picks the API implementation to use based on
 * selected platform
 */
public class SmartBlogApi implements BlogOperations
{
    private BloggerAPI blogger;
    private MetaweblogAPI metaweblog;
    private MovableTypeApi mt;
    private AtomApi atom;
    /**
     * Passed unchanged to every client this class creates.
     */
    private URL url; 
    /**
     * Fixed at construction. Each call builds a new client from it and url, so no client is kept
     * between calls.
     */
    private int platform;

    /**
     * Create an instance of SmartBlogApi that can publish to the given
     * platform
     * @param platform to publish to - one of the platform ids known to {@link BlogPlatforms}
     * @param url - publishing URL for an API
     * @throws BlogPlatformNotSupportedException - if platform is not supported currently
     */
    public SmartBlogApi(int platform, URL url)  throws BlogPlatformNotSupportedException
    {
        // The check runs on the API family from BlogPlatforms.getApi, while the switches below
        // match the raw platform id. An accepted id that no case lists goes to each method's
        // default.
        if (!supportsPlatform(platform))
        {
            throw new BlogPlatformNotSupportedException();
        }
        else
        {   
            // These fields are set only after the check, so every instance holds a platform that
            // passed supportsPlatform. Neither field changes afterwards.
            this.platform = platform;
            this.url = url;
        }            
    }
    
    /**
     * Lists blogs owned by this user
     * @param username - may be your email
     * @param password - Password
     * @return Array of blogs
     * @throws BlogOperationException
     */
    public List GetUsersBlogs(String username, String password) throws BlogOperationException
    {   
        BlogOperations client = null;
        
         // Only BLOGGER2, LIVEJOURNAL and ATOM get their own client. Every other platform lists
         // blogs through BloggerAPI, including the MetaWeblog and Movable Type groups, and this
         // default never throws.
         switch (platform)
         {
            case BlogPlatforms.BLOGGER2:
            {
                client = new BloggerGData(url);
                break;
            }   
            case BlogPlatforms.LIVEJOURNAL:
            {
                client = new LiveJournalAPI(url);
                break;
            }
            case BlogPlatforms.ATOM:
            {
                client = new AtomApi( url);
                break;                
            }
            default:
            {  
               client = new BloggerAPI(url);
               break;
            }
        }       
        
        return client.GetUsersBlogs(username, password);
    }

    /**
     * Retrieves information about the specified user
     * @param username - may be your email
     * @param password - password
     * @return UserInfo object
     * @throws BlogOperationException
     */
    public UserInfo GetUserInfo(String username, String password) throws BlogOperationException
    {   
        // This uses the same table as GetUsersBlogs: user info for any platform other than
        // BLOGGER2, LIVEJOURNAL and ATOM comes from BloggerAPI.
        BlogOperations client = null;
                 switch (platform)
                 {
                    case BlogPlatforms.BLOGGER2:
                    {
                        client = new BloggerGData(url);
                        break;
                    }   
                    case BlogPlatforms.LIVEJOURNAL:
                    {
                        client = new LiveJournalAPI(url);
                        break;
                    }  
                    case BlogPlatforms.ATOM:
                    {
                        client = new AtomApi( url);
                        break;
                    } 
                    default:
                    {
                       client = new BloggerAPI(url);
                       break;
                    }
                 }        
        return client.GetUserInfo(username, password);
    }

    /**
     * <p>Publishes a single post/entry to the specified blog and returns the URI of the newly created post.
     * </p>
     * @param blogId - Blog Id
     * @param username - Username
     * @param password - Password
     * @param post BlogPost to publish on blog
     * @param publish - publishing status of the post (draft or published). Note that some blogs/APIs do not
     * support this, the param may be ignored
     * @return - URI to the newly created post
     */
    public String NewPost(String blogId, String username, String password, BlogPost post, boolean publish)  throws BlogOperationException
    {       
         BlogOperations client = null;
         // Posting groups the platforms by API. MSN and LYCOS use MetaWeblog, and WORDPRESS,
         // BLOGWARE, TYPEPAD, BLOGHARBOR and DRUPAL use the Movable Type API. An id with no case
         // throws instead of falling back.
         switch (platform)
         {
            case BlogPlatforms.BLOGGER:
            {  
               client = new BloggerAPI(url);
               break;
            }            
            case BlogPlatforms.METAWEBLOG:
            case BlogPlatforms.MSN:
            case BlogPlatforms.LYCOS: {
               client = new MetaweblogAPI(url);
               break;                 
            }           
            case BlogPlatforms.MOVABLETYPE:
            case BlogPlatforms.WORDPRESS:
            case BlogPlatforms.BLOGWARE:
            case BlogPlatforms.TYPEPAD:
            case BlogPlatforms.BLOGHARBOR:
            case BlogPlatforms.DRUPAL:
            {
               client = new MovableTypeApi(url);
               break;            
            }
            case BlogPlatforms.BLOGGER2:
            {
               // Clients receive only the URL; credentials go with every call.
               client = new BloggerGData(url);
               break;                
            }            
            case BlogPlatforms.LIVEJOURNAL: {
               client = new LiveJournalAPI(url);
               break;                 
            }            
            case BlogPlatforms.ATOM:
            {
                client = new AtomApi( url);
                break;                
            }            
            default:
               // An unsupported platform fails here, before any request is sent.
               throw new BlogOperationNotSupportedException();            
         }
        
           // client is always set here, because the default case throws.
           return client.NewPost(blogId, username, password, post, publish);
    }

    /**
     * <p>Replaces an existing post with this blog post.
     * </p>
     * @param postId The post id to replace
     * @param username Username
     * @param password Password
     * @param post The post content to replace the existing post
     * @param publish Set to boolean true to attempt publishing the post, false for draft
     * @return true/false on success or failure
     * @throws BlogOperationException
     */
    public boolean EditPost(String postId, String username, String password, BlogPost post, boolean publish) throws BlogOperationException
    {
        BlogOperations client = null;
        // This uses the same grouping as NewPost, so a post is edited through the same client type
        // that created it.
        switch (platform)
        {
           case BlogPlatforms.BLOGGER:
           {  
              client = new BloggerAPI(url);
              break;
           }            
            case BlogPlatforms.METAWEBLOG:
            case BlogPlatforms.MSN:
            case BlogPlatforms.LYCOS: {
                client = new MetaweblogAPI(url);
                break;                 
            }           
           case BlogPlatforms.MOVABLETYPE:
           case BlogPlatforms.WORDPRESS:
           case BlogPlatforms.BLOGWARE:
           case BlogPlatforms.TYPEPAD:
           case BlogPlatforms.BLOGHARBOR:
           case BlogPlatforms.DRUPAL:
           {
              client = new MovableTypeApi(url);
              break;            
           }
           case BlogPlatforms.BLOGGER2:
           {
              client = new BloggerGData(url);
              break;                
           }            
            case BlogPlatforms.LIVEJOURNAL: {
               client = new LiveJournalAPI(url);
               break;                 
            }            
            case BlogPlatforms.ATOM:
            {
                client = new AtomApi( url);
                break;                
            }            
            default: 
            {
                throw new BlogOperationNotSupportedException();
            }
       }
        return client.EditPost(postId, username, password, post, publish); 
    }

    /**
     * Retrieves information such as title, date, content, link about a specific post
     * @param postId The post id
     * @param username - Username
     * @param password - Password
     * @return The blog post
     * @throws BlogOperationException
     */
    public BlogPost GetPost(String postId, String username, String password) throws BlogOperationException{
        BlogOperations client = null;
        // This uses the same grouping as NewPost and EditPost.
        switch (platform)
        {
           case BlogPlatforms.BLOGGER:
           {  
              client = new BloggerAPI(url);
              break;
           }            
            case BlogPlatforms.METAWEBLOG:
            case BlogPlatforms.MSN:
            case BlogPlatforms.LYCOS: {
                client = new MetaweblogAPI(url);
                break;                 
            }           
           case BlogPlatforms.MOVABLETYPE:
           case BlogPlatforms.WORDPRESS:
           case BlogPlatforms.BLOGWARE:
           case BlogPlatforms.TYPEPAD:
           case BlogPlatforms.BLOGHARBOR:
           case BlogPlatforms.DRUPAL:
           {
              client = new MovableTypeApi(url);
              break;            
           }
           case BlogPlatforms.BLOGGER2:
           {
              client = new BloggerGData(url);
              break;                
           }            
            case BlogPlatforms.LIVEJOURNAL: {
               client = new LiveJournalAPI(url);
               break;                 
            }            
            case BlogPlatforms.ATOM:
            {
                client = new AtomApi( url);
                break;                
            }           
            default: {
               throw new BlogOperationNotSupportedException();
            }
       }
        return client.GetPost(postId, username, password);         
    }

    /**
     * <p>Delete the post with the selected id
     * </p>
     * @param postId Post id to delete
     * @param username Username
     * @param password Password
     * @return true on deletion success, false on failure
     * @throws BlogOperationException
     */
    public boolean DeletePost(String postId, String username, String password) throws BlogOperationException
    {
        BlogOperations client = null;
        // Deletion has its own table. BLOGWARE, TYPEPAD and MSN delete through BloggerAPI rather
        // than the client that created their posts, and METAWEBLOG and LYCOS delete through
        // MetaweblogAPI. Check these groups whenever another table changes.
        switch(platform)
        {
            case BlogPlatforms.METAWEBLOG:
            case BlogPlatforms.LYCOS:
            {
               client = new MetaweblogAPI(url);
               break;                 
            }           
            case BlogPlatforms.MOVABLETYPE:
            case BlogPlatforms.WORDPRESS:
            case BlogPlatforms.BLOGHARBOR:
            case BlogPlatforms.DRUPAL:
            {
                client = new MovableTypeApi(url);
                break;
            }
            case BlogPlatforms.BLOGGER:
            case BlogPlatforms.BLOGWARE:
            case BlogPlatforms.TYPEPAD:
            case BlogPlatforms.MSN:
            {  
                client = new BloggerAPI(url);
                break;            
            }   
            case BlogPlatforms.BLOGGER2:
            {
               client = new BloggerGData(url);
               break;                
            }             
            case BlogPlatforms.LIVEJOURNAL: {
               client = new LiveJournalAPI(url);
               break;                 
            }             
            case BlogPlatforms.ATOM:
            {
                client = new AtomApi( url);
                break;                
            }            
            default: {
               throw new BlogOperationNotSupportedException();
            }
        }
        return client.DeletePost(postId, username, password);          
        
    }

    /**
     * <p>Obtain a number of recent posts from the blog
     * </p>
     * @param blogId - Blog Id
     * @param username Username
     * @param password Password
     * @param numberOfPosts The number of posts to obtain
     * @return Array of BlogPost objects
     * @throws BlogOperationException
     */
    public List GetRecentPosts(String blogId, String username, String password, int numberOfPosts) throws BlogOperationException
    {
        BlogOperations client = null;
        // Plain BLOGGER has no case here, so recent posts for it end in the default throw.
        switch (platform)
        {
          case BlogPlatforms.METAWEBLOG:
          case BlogPlatforms.MSN:
          case BlogPlatforms.LYCOS: {
             client = new MetaweblogAPI(url);
             break;                 
          }           
          case BlogPlatforms.MOVABLETYPE:
          case BlogPlatforms.WORDPRESS:
          case BlogPlatforms.BLOGWARE:
          case BlogPlatforms.TYPEPAD:
          case BlogPlatforms.BLOGHARBOR:
          case BlogPlatforms.DRUPAL:
          {
             client = new MovableTypeApi(url);
             break;               
          }   
          case BlogPlatforms.BLOGGER2:
          {
             client = new BloggerGData(url);
             break;                
          }           
          case BlogPlatforms.LIVEJOURNAL:
          {
             client = new LiveJournalAPI(url);
             break;                
          }           
            case BlogPlatforms.ATOM:
            {
                client = new AtomApi( url);
                break;                
            }            
          default: {
             throw new BlogOperationNotSupportedException();
          }
        }
        return client.GetRecentPosts(blogId, username, password, numberOfPosts);
    }

    /**
     * <p>Uploads the media object to the selected location</p>
     * <p>For the user specified by blogId, username and password, creates or updates the file named in the name
     * element within the media object with the Base64-decoded contents of the bits element within media object.</p>
     * @param blogId Blog Id
     * @param username Username for blog
     * @param password Password for blog
     * @param mediaObject a MediaObject
     * @return The url of the MediaObject
     * @throws BlogOperationException - Throws an exception if the platform doesn't support
     * media objects
     */
    public String NewMediaObject(String blogId, String username, String password, MediaObjectInfo mediaObject) throws BlogOperationException
    {        
        BlogOperations client = null;
        // Media objects go only to METAWEBLOG, LYCOS, the Movable Type group and ATOM. BLOGGER,
        // BLOGGER2, MSN and LIVEJOURNAL reach the default and throw.
        switch (platform) {
           case BlogPlatforms.METAWEBLOG:
           case BlogPlatforms.LYCOS: {
             client = new MetaweblogAPI(url);
             break;                 
          }           
          case BlogPlatforms.MOVABLETYPE:
          case BlogPlatforms.WORDPRESS:
          case BlogPlatforms.BLOGWARE:
          case BlogPlatforms.TYPEPAD:
          case BlogPlatforms.BLOGHARBOR:
          case BlogPlatforms.DRUPAL:
          {
             client = new MovableTypeApi(url);
             break;               
          }   
            case BlogPlatforms.ATOM:
            {
                client = new AtomApi( url);
                break;                
            }            
          default: {
             throw new BlogOperationNotSupportedException();
          }
        }  
        return client.NewMediaObject(blogId, username, password, mediaObject);      
    }

    /**
     * <p>Retrieves list of supported categories for the blog.
     * This comes handy when also setting categories for posts
     * </p>
     * @param blogId Blog Id
     * @param username Username
     * @param password Password     
     * @return List of categories 
     * @throws BlogOperationException
     */
    public java.util.List GetCategories(String blogId, String username, String password) throws BlogOperationException
    {       
        BlogOperations client = null;
        // Category lists come from the MetaWeblog group including MSN, the Movable Type group and
        // ATOM. Blogger and LiveJournal platforms throw.
        switch (platform)
        {
          case BlogPlatforms.METAWEBLOG:
          case BlogPlatforms.MSN:
          case BlogPlatforms.LYCOS: {
             client = new MetaweblogAPI(url);
             break;                 
          }           
          case BlogPlatforms.MOVABLETYPE:
          case BlogPlatforms.WORDPRESS:
          case BlogPlatforms.BLOGWARE:
          case BlogPlatforms.TYPEPAD:
          case BlogPlatforms.BLOGHARBOR:
          case BlogPlatforms.DRUPAL:
          {
             client = new MovableTypeApi(url);
             break;               
          }            
            case BlogPlatforms.ATOM:
            {
                client = new AtomApi( url);
                break;                
            }            
          default: {
             throw new BlogOperationNotSupportedException();
          }
        }      
        return client.GetCategories(blogId, username, password);
    }
    
    /**
     * <p>Retrieves list of categories for the post </p>
     * @param postId Post id
     * @param username Username
     * @param password Password
     * @return List of categories
     * @throws BlogOperationException
     */
        public java.util.List getPostCategories(String postId, String username, String password) throws BlogOperationException
        {            
            BlogOperations client = null;
                    // Per-post categories are read only through the Movable Type group and ATOM.
                    // MetaWeblog platforms throw here even though GetCategories serves them.
                    switch (platform)
                    {
                          case BlogPlatforms.MOVABLETYPE:
                          case BlogPlatforms.WORDPRESS:
                          case BlogPlatforms.BLOGWARE:
                          case BlogPlatforms.TYPEPAD:
                          case BlogPlatforms.BLOGHARBOR:
                          case BlogPlatforms.DRUPAL:
                          {
                             client = new MovableTypeApi(url);
                             break;               
                          }            
                            case BlogPlatforms.ATOM:
                            {
                                client = new AtomApi( url);
                                break;                
                            }            
                          default: {
                             throw new BlogOperationNotSupportedException();
                          }
                    }        

            return client.getPostCategories(postId, username, password);
        }
        
    /**
     * <p>sets categories to blog post </p>
     * @param postId Post id
     * @param username Username
     * @param password Password   
     * @param destCategories - to be set
     * @throws BlogOperationException
     */
        public void setPostCategories(String postId, String username, String password, java.util.Vector destCategories) throws BlogOperationException
        {            
            BlogOperations client = null;
                    // This uses the same two families as getPostCategories, so categories that can
                    // be read for a post can also be written.
                    switch (platform)
                    {
                          case BlogPlatforms.MOVABLETYPE:
                          case BlogPlatforms.WORDPRESS:
                          case BlogPlatforms.BLOGWARE:
                          case BlogPlatforms.TYPEPAD:
                          case BlogPlatforms.BLOGHARBOR:
                          case BlogPlatforms.DRUPAL:
                          {
                             client = new MovableTypeApi(url);
                             break;               
                          }            
                            case BlogPlatforms.ATOM:
                            {
                                client = new AtomApi( url);
                                break;                
                            }            
                          default: {
                             throw new BlogOperationNotSupportedException();
                          }
                    }        

            // Nothing is returned, so success means no exception was thrown.
            client.setPostCategories(postId, username, password, destCategories);
        }    
        
    /**
     * Check if the SmartBlogApi supports selected blog platform
     * @param platform to check
     * @return true is the platform is supported
     */
    public static boolean supportsPlatform(int platform)
    {
        // The result of getApi is compared against six API constants, so those constants are the
        // complete list of accepted families.
        int apiType = BlogPlatforms.getApi(platform);
        
        // Leaving a family out here makes the constructor reject all of its platforms, even where
        // a switch below has a case for them.
        if ( apiType == BlogPlatforms.BLOGGER ||
             apiType == BlogPlatforms.BLOGGER2  ||  
             apiType == BlogPlatforms.METAWEBLOG ||  
             apiType == BlogPlatforms.MOVABLETYPE ||  
             apiType == BlogPlatforms.LIVEJOURNAL ||  
             apiType == BlogPlatforms.ATOM 
                                 )
        {
            return true;       
        }
        else
        {
            return false;
        }
    }
}

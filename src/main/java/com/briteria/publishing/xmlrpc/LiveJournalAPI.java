package com.briteria.publishing.xmlrpc;

import com.briteria.Logger;
import com.briteria.data.BlogPost;
import com.briteria.data.UserInfo;

import java.io.StringWriter;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * <p>Title: LiveJournalAPI</p>
 * <p>Description: An implementation of Live Journal specific XMLRPC API calls
 * </p>    
 */
public class LiveJournalAPI extends XmlRpcApi implements BlogOperations
{


    public LiveJournalAPI(URL endpoint, String user, String pass)
    {
        super(endpoint, user, pass);
    }

    public LiveJournalAPI(URL endpoint)
    {
        super(endpoint);
    }

    /**
     * Asks the server for a fresh challenge string. The value is the "challenge" entry of the
     * returned struct, or null if the server sent none.
     */
    public String getChallenge() throws BlogOperationException
    {
        // Create the parameters vector - contains the method params
        Vector<String> methodParams = new Vector<String>();
        // Construct object ready to be used as an argument for an XMLRPC call
        Hashtable response = (Hashtable)execute("LJ.XMLRPC.getchallenge", methodParams, Hashtable.class);        
        return (String)response.get("challenge");
    }

    /**
     * The answer to a challenge is the MD5 hex of the challenge followed by the MD5 hex of the
     * password, so the password itself is never placed in a request. Swapping the order of the
     * concatenation gives a different digest.
     */
    public String getAuthResponse(String challenge, String password) throws BlogOperationException
    {
        // Create a digest of the user's password
        return toMD5Hex(challenge + toMD5Hex(password));
    }

    /**
     * Returns the lowercase hex MD5 of the string, always 32 characters for the 16-byte digest. It
     * returns an empty string when the MD5 algorithm is not available. Characters are turned into
     * bytes with the platform default charset.
     */
    public String toMD5Hex(String str)
    {
        MessageDigest md = null;
        byte[] bDigest = null;
        try
        {
            md = MessageDigest.getInstance("MD5");
        }
        catch (NoSuchAlgorithmException nsae)
        {
            Logger.error("Unable to create MD5 hash");
            return "";
        }
                
        md.update(str.getBytes());
        bDigest = md.digest();
        StringWriter sw = new StringWriter();
        for (int i = 0; i < bDigest.length; ++i)
        {
            // Java bytes are signed, so negative values are lifted into 0..255: -1 becomes 255 and
            // prints as ff.
            int v = (bDigest[i] >= 0) ? bDigest[i] : 256 + bDigest[i];
            // Single hex digits are padded so that each byte takes two characters: 10 becomes 0a,
            // not a.
            if (v < 16)
                sw.write("0");
            sw.write(Integer.toHexString(v));
        }
                
        return sw.toString();
    }

    /*
     * Add the parameters required for most LiveJournal API calls
     */
    private void addCommonParameters(Hashtable ljPostParams, String un, String pw) throws
            BlogOperationException
    {
        // Get the auth challenge required for posting
        String challenge = getChallenge();        
        // Every call requests its own challenge before building the response, so each API method
        // costs one extra round trip. The response depends on that challenge, so this order must
        // hold, and pw is only used to derive it.
        String response = getAuthResponse(challenge, pw);
                
        ljPostParams.put("ver", new Integer(1));
        ljPostParams.put("clientversion", "Briteria/3.0.0");
        ljPostParams.put("auth_method", "challenge");
        ljPostParams.put("auth_challenge", challenge);
        ljPostParams.put("auth_response", response);
        ljPostParams.put("username", un);
            
    }

     // From: BlogOperations
    public boolean DeletePost(String postid, String un, String pw)
            throws BlogOperationException
    {
        Hashtable ljPostParams = new Hashtable();
        addCommonParameters(ljPostParams, un, pw);
        // The post id must be a decimal integer string. Anything else throws NumberFormatException
        // before editevent is called.
        ljPostParams.put("itemid", new Integer(postid)); 
        Vector<Hashtable> methodParams = new Vector<Hashtable>(1);
        // Empty the event field to delete
        methodParams.add(ljPostParams);
        // The returned struct is not inspected, so success is reported whenever execute returns
        // without throwing.
        execute("LJ.XMLRPC.editevent", methodParams, Hashtable.class);
        return true;
    }

 
     // From:  BlogOperations
    public boolean EditPost(String blogid, String un, String pw, BlogPost post,
            boolean publish) 
            throws BlogOperationException
    {
        Hashtable ljPostParams = new Hashtable();
        addCommonParameters(ljPostParams, un, pw);
        
        // The blogid argument is sent as the itemid of the entry being edited, so it must parse as
        // an integer.
        ljPostParams.put("itemid", new Integer(blogid));
        // Use unix line endings i.e. \n
        ljPostParams.put("lineendings", "unix");
        ljPostParams.put("subject", post.getTitle());
        ljPostParams.put("event", post.getContent());

        // Pass the date
        Calendar date = Calendar.getInstance();
        // The creation date must be set. The fields below are read in the default time zone of
        // this JVM.
        date.setTime(post.getDateCreated());
        ljPostParams.put("year", new Integer(date.get(Calendar.YEAR)));
        // Calendar months run 0..11 while the server expects 1..12: January is 0 here and is sent
        // as 1.
        ljPostParams.put("mon", new Integer(date.get(Calendar.MONTH)+1)); 
        ljPostParams.put("day", new Integer(date.get(Calendar.DATE)));
        ljPostParams.put("hour", new Integer(date.get(Calendar.HOUR_OF_DAY)));
        ljPostParams.put("min", new Integer(date.get(Calendar.MINUTE)));
        
        // Flag to show that we're using HTML or line breaks etc
        Hashtable props = new Hashtable();
        // These are the same props that NewPost sends, so keep both in step and edited and new
        // entries carry the same flag.
        props.put("opt_preformatted", Boolean.TRUE);
        ljPostParams.put("props", props);

        // Create the parameters vector - contains the method params
        Vector<Hashtable> methodParams = new Vector<Hashtable>(1);
        methodParams.add(ljPostParams);

        // Construct object ready to be used as an argument for an XMLRPC call
        Hashtable<String, Integer> response = (Hashtable<String, Integer>)execute("LJ.XMLRPC.editevent", methodParams, Hashtable.class);
        
        // Grab the itemid that was used to edit the post and compare the
        // string representation to see that we received our values correctly
        Integer id = response.get("itemid");
        boolean matched=false;
        
        // This is true only when the echoed itemid prints the same as the argument. A blogid of
        // "07" becomes 7 and prints "7", so leading zeros or spaces make this return false.
        if (id!=null && blogid.equals(id.toString()))
        {
            matched=true;
        }
                
        return matched;
    }
    
    // From: BlogOperations
    public List GetCategories(String blogid, String username, String password)
            throws BlogOperationException
    {
         throw new BlogOperationNotSupportedException();
    }
    
    // From:  BlogOperations
    public BlogPost GetPost(String postid, String un, String pw) 
            throws BlogOperationException
    {
        Hashtable ljPostParams = new Hashtable();
        addCommonParameters(ljPostParams, un, pw);
        

        // Selects a single entry by itemid, and only the first returned event is used.
        ljPostParams.put("selecttype", "one");
        ljPostParams.put("itemid", new Integer(postid));
        ljPostParams.put("lineendings", "unix");
        // Create the parameters vector - contains the method params
        Vector<Hashtable> methodParams = new Vector<Hashtable>(1);
        methodParams.add(ljPostParams);

        Hashtable response = (Hashtable)execute("LJ.XMLRPC.getevents", methodParams, Hashtable.class);
        Vector<Hashtable> events = (Vector<Hashtable>)response.get("events");
        // An empty events list means there is no entry with that id, which is reported as an
        // exception rather than a null post.
        if (events.isEmpty())
            throw new BlogOperationException("No post with the item id " + postid);
        
        return blogPostFromHashtable(events.get(0), un);
    }

    // from BlogOperations
    public List GetRecentPosts(String blogid, String un, String pw, int n)
            throws BlogOperationException
    {
        // Create the lj_XMLRPC params Hashtable
        Hashtable ljPostParams = new Hashtable();
        addCommonParameters(ljPostParams, un, pw);

        // Method to GETEVENTS
        ljPostParams.put("selecttype", "lastn");
        // n is the number of most recent entries requested. It is also the initial capacity below,
        // so a negative n throws IllegalArgumentException once the response is back.
        ljPostParams.put("howmany", new Integer(n));
        ljPostParams.put("lineendings", "unix");

        // Create the parameters vector - contains the method params
        Vector<Hashtable> methodParams = new Vector<Hashtable>(1);
        methodParams.add(ljPostParams);

        Hashtable response = (Hashtable)execute("LJ.XMLRPC.getevents", methodParams, Hashtable.class);
        Vector<Hashtable> events = (Vector<Hashtable>)response.get("events");

        // Iterate through the Vector of events and generate Blogpost elements
        Vector<BlogPost> eventsDest = new Vector<BlogPost>(n);
        Iterator<Hashtable> eventSrcs = events.iterator();
        // Entries keep the order in which the server returned them.
        while (eventSrcs.hasNext())
        {
            eventsDest.add(blogPostFromHashtable(eventSrcs.next(), un));
        }

        return eventsDest;

    }

    public com.briteria.data.UserInfo GetUserInfo(String un, String pw)
            throws com.briteria.publishing.xmlrpc.BlogOperationException
    {
        // Build the parameter structure
        Hashtable ljPostParams = new Hashtable();
        addCommonParameters(ljPostParams, un, pw);

        // Create the parameters vector - contains the method params
        Vector<Hashtable> methodParams = new Vector<Hashtable>(1);
        methodParams.add(ljPostParams);
        // Only the full name is taken from the login struct, and a missing fullname leaves the
        // first name null.
        Hashtable<String, String> returnStruct = (Hashtable<String, String>)execute("LJ.XMLRPC.login", methodParams, Hashtable.class);
        // Build user information structure
        UserInfo userInfo = new UserInfo();
        userInfo.setFirstName(returnStruct.get("fullname"));
        // The user id is the login name as given, not a value returned by the server.
        userInfo.setId(un);

        return userInfo;
    }

    //From: BlogOperations
    public List GetUsersBlogs(String un, String pw) throws BlogOperationException
    {
        // Only a single default blog is reported for the user
        Vector<BlogInfo> blogInfo = new Vector<BlogInfo>();
        // This list is built locally without contacting the server and without checking the
        // credentials. The blog id is the fixed string default and the URL is derived from the
        // user name.
        BlogInfo bi = new BlogInfo();
        bi.name = "LiveJournal: " + un;
        bi.id = "default";
        bi.url = "http://"+un+".livejournal.com/";
        blogInfo.add(bi);

        return blogInfo;
    }

    // From: BlogOperations
    public String NewMediaObject(String blogid, String un, String pw, BlogOperations.MediaObjectInfo moi)
            throws BlogOperationException
    {
         throw new BlogOperationNotSupportedException();
    }

    // from BlogOperations
    public String NewPost(String blogid, String un, String pw, BlogPost post, boolean publish)
            throws com.briteria.publishing.xmlrpc.BlogOperationException
    {
        // Create the lj_xmlrpc params Hashtable
        Hashtable ljPostParams = new Hashtable();
        addCommonParameters(ljPostParams, un, pw);

        // Use unix line endings i.e. \n
        ljPostParams.put("lineendings", "unix");
        ljPostParams.put("subject", post.getTitle());
        ljPostParams.put("event", post.getContent());

        // Pass the date
        Calendar date = Calendar.getInstance();
        // A null creation date fails here, before postevent is called.
        date.setTime(post.getDateCreated());
        ljPostParams.put("year", new Integer(date.get(Calendar.YEAR)));
        // The month is zero-based plus one, as in EditPost.
        ljPostParams.put("mon", new Integer(date.get(Calendar.MONTH)+1));
        ljPostParams.put("day", new Integer(date.get(Calendar.DATE)));
        ljPostParams.put("hour", new Integer(date.get(Calendar.HOUR_OF_DAY)));
        ljPostParams.put("min", new Integer(date.get(Calendar.MINUTE)));

        // Flag to show that we're using HTML or line breaks etc
        Hashtable props = new Hashtable();
        props.put("opt_preformatted", Boolean.TRUE);
        ljPostParams.put("props", props);

        // Create the parameters vector - contains the method params
        Vector<Hashtable> methodParams = new Vector<Hashtable>(1);        
        methodParams.add(ljPostParams);

        // Perform the execute and retrieve the result of the method
        // in our case return the Id of the post added (as a String)
        Hashtable<String, Integer> response = (Hashtable<String, Integer>)execute("LJ.XMLRPC.postevent", methodParams, Hashtable.class);
        Integer id = response.get("itemid");
        // The itemid comes back as an Integer and is returned in decimal, which is the form
        // GetPost, EditPost and DeletePost parse back.
        return id.toString();
    }

    //From: BlogOperations
    public List getPostCategories(String postid, String un, String pw)
            throws com.briteria.publishing.xmlrpc.BlogOperationException
    {
        throw new BlogOperationNotSupportedException();
    }

    // From: BlogOperations
    public void setPostCategories(String postid, String un, String pw, Vector categories)
            throws com.briteria.publishing.xmlrpc.BlogOperationException
    {
        throw new BlogOperationNotSupportedException();
    }


    /**
     * Helper method for converting XMLRPC Hashtables into BlogPost objects
     */
    protected BlogPost blogPostFromHashtable(Hashtable src, String un)
    {
        BlogPost dest = new BlogPost();
        // itemid must be an Integer, and subject and event must be present; otherwise the cast or
        // toString fails.
        dest.setPostId(((Integer) src.get("itemid")).toString());
        dest.setTitle(src.get("subject").toString());
        dest.setContent(src.get("event").toString());

        String date = (String)src.get("eventtime");
        // Event times arrive as text in this layout and are read in the default time zone of this
        // JVM.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        Date format_date = null;
        try
        {
            format_date = format.parse(date);
        }
        catch (ParseException pe)
        {
            // A date that cannot be parsed is logged and leaves the creation date null rather than
            // failing the whole conversion.
            Logger.error("Unable to parse date", pe);
        }
        dest.setDateCreated(format_date);
        dest.setLink((String)src.get("url"));
        // Entries without a poster are attributed to the user who made the request.
        if (src.get("poster") != null)
        {
            dest.setAuthor((String)src.get("poster"));
        }
        else
        {
            dest.setAuthor(un);
        }

        return dest;
    }
}

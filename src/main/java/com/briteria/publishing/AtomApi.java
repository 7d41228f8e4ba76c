/*
 * Performs blog operations over the Atom Publishing Protocol with Apache Commons HttpClient,
 * sending Basic credentials in a header it writes itself. GetUsersBlogs reads the service document
 * at the configured URL as a loosely parsed DOM. For each workspace it finds the posts, media and
 * categories collections and packs them into one "~!"-separated blog id, which the static URL
 * helpers later split apart again. Posts are converted to AtomEntry objects and back: new posts
 * are sent by POST, edits and category changes by PUT, reads by GET through AtomParser, and
 * deletes by DELETE. Every HTTP helper builds its own client with a 30-second connect timeout, and
 * the only instance state is the service URL. Many failures are printed and come back as null,
 * empty or false results instead of exceptions.
 */
package com.briteria.publishing;

import com.briteria.atom.AtomCategory;
import com.briteria.atom.AtomCategoryParser;
import com.briteria.atom.AtomDate;
import com.briteria.atom.AtomEntry;
import com.briteria.atom.AtomLink;
import com.briteria.atom.AtomParser;
import com.briteria.atom.AtomPerson;
import com.briteria.atom.AtomText;
import com.briteria.atom.AtomTextEntryContent;
import com.briteria.data.BlogPost;
import com.briteria.data.Category;
import com.briteria.data.UserInfo;
import com.briteria.publishing.xmlrpc.BlogOperationException;
import com.briteria.publishing.xmlrpc.BlogOperationFormatNotSupportedException;
import com.briteria.publishing.xmlrpc.BlogOperations;
import com.briteria.util.ImageInfo;

import java.io.ByteArrayInputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.Vector;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.methods.DeleteMethod;
import org.apache.commons.httpclient.methods.EntityEnclosingMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.InputStreamRequestEntity;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.PutMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.cyberneko.html.parsers.DOMParser;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Performs publishing operations via plain Atom API.
 *
 */
public class AtomApi implements BlogOperations {

    /**
     * Service document URL. GetUsersBlogs and GetUserInfo fetch it, and its string form is cut out
     * of collection URLs when blog ids are built.
     */
    private URL atomUrl = null;
    
    // STATIC
    private static String getPostUrl(String url) {
        // Segment 1 of a blog id is the posts path, segment 2 the media path and segment 3 the
        // categories path; each is appended to segment 0, the base URL.
        return getUrlHelper(url, 1);    
    }
    private static String getMediaUrl(String url) {
        return getUrlHelper(url, 2);    
    }
    private static String getCategoryUrl(String url) {
        return getUrlHelper(url, 3);    
    }
    // The blog id is the base url followed by "~!"-separated post, media and category paths
    private static String getUrlHelper(String url, int idx) {
        String[] vstr = url.split("~!");
        String ret = vstr[0];
        // A plain URL with no "~!" returns unchanged, and so does any idx of 0. Because split
        // drops trailing empty strings, an id ending in "~!" (empty categories path) has only
        // three parts, so getCategoryUrl returns just the base.
        if(idx > 0 && vstr.length > idx) {
            ret = ret + vstr[idx];
        }
        return ret;
    }
    /**
     * The Authorization header is written directly onto the method, so it goes with the first
     * request whatever the flag says; the flag only also turns on the client's preemptive setting.
     */
    private static void addAuthentication(HttpClient client, HttpMethod method, String user, String password, boolean preemptive) {
    	// Add auth
        if(preemptive == true)
        	client.getParams().setAuthenticationPreemptive(true);
        String strUserPwd = user + ":" +password;
        // getBytes uses the platform default charset, so how non-ASCII names or passwords are
        // encoded depends on the platform. Example: "u:p" encodes to "dTpw".
        String strBase64 = new String(Base64.encodeBase64(strUserPwd.getBytes()));
        method.setRequestHeader("Authorization", "Basic " + strBase64);
    }
    
    /**
     * Executes an already prepared POST or PUT and parses the response body as Atom without
     * checking the status code. Any exception gives null. The finally block releases the
     * connection only after parsing, because the body stream reads from that connection.
     */
    private static AtomParser httpPost(EntityEnclosingMethod methodPost, String user, String password) throws Exception {
        HttpClient client = null;
        AtomParser atomParser = null;
        try {
            // Create the client
            client = new HttpClient(new MultiThreadedHttpConnectionManager());
            client.getHttpConnectionManager().getParams().setConnectionTimeout(30000);
            // Add auth
            addAuthentication(client, methodPost, user, password, false);
            // Execute the request
            client.executeMethod(methodPost);
            
            atomParser = new AtomParser();
            // An error status body either fails to parse, which gives null, or yields whatever
            // entries the parser finds in it.
            atomParser.parse(methodPost.getResponseBodyAsStream());            
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (methodPost != null) {
                methodPost.releaseConnection();
            }
        }        
        return atomParser;    
    }

    /**
     * Sends strBody as UTF-8 Atom XML with PUT. Unlike the other HTTP helpers, it lets exceptions
     * propagate to the caller.
     */
    private static void executePut(String strURL, String user, String password, String strBody) throws Exception 
    {
        HttpClient client = null;
        EntityEnclosingMethod methodPut = null;
        // Create the client
        client = new HttpClient(new MultiThreadedHttpConnectionManager());
        client.getHttpConnectionManager().getParams().setConnectionTimeout(30000);
        // Prepare the request
        methodPut = new PutMethod(strURL);        
        // Add auth
        addAuthentication(client, methodPut, user, password, false);
        methodPut.setRequestEntity(new StringRequestEntity(strBody, "application/atom+xml", "utf-8"));
        methodPut.setRequestHeader("Content-type", "application/atom+xml; charset=utf-8");
        // Execute
        int status = client.executeMethod(methodPut);
        // Any status outside 200–299 becomes an exception. For example, 404 / 100 is 4, which
        // gives "The server answered 404 Not Found".
        if (status / 100 != 2)
            throw new BlogOperationException("The server answered " + status + " " + HttpStatus.getStatusText(status));
    }        

    /**
     * Uses the NekoHTML parser so that loosely formed markup still parses. Element and attribute
     * names are forced to upper case, which is why callers look up "TITLE", "AUTHOR" and "HREF",
     * or lower-case names before matching them. Returns null if parsing throws.
     */
    private static Document getDocument(InputSource is) {
        Document document = null;
        try {
            DOMParser parser = new DOMParser();
			parser.setProperty( "http://cyberneko.org/html/properties/names/elems", "upper");
			parser.setProperty( "http://cyberneko.org/html/properties/names/attrs", "upper");            
			parser.parse(is);
            document = parser.getDocument();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return document;
    }     

    /**
     * GET with Basic credentials. The body is parsed only when the status is exactly 200; any
     * other status or exception gives null.
     */
    private static AtomParser httpGetAtomParser(String strURL, String user, String password) {
        HttpClient client = null;
        HttpMethod methodGet = null;
        AtomParser atomParser = null;        
        try {
            client = new HttpClient(new MultiThreadedHttpConnectionManager());
            client.getHttpConnectionManager().getParams().setConnectionTimeout(30000);
            methodGet = new GetMethod(strURL);
            
            // Add auth
            addAuthentication(client, methodGet, user, password, true);                        
            
            // Execute the request
            if(client.executeMethod(methodGet) == 200) {
            	atomParser = new AtomParser();
	            atomParser.parse(methodGet.getResponseBodyAsStream());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (methodGet != null) {
                methodGet.releaseConnection();
            }
        }        
        return atomParser;
    } 

    /**
     * Same shape as httpGetAtomParser, but parses a category document into an AtomCategoryParser.
     */
    private static AtomCategoryParser httpGetAtomCategoryParser(String strURL, String user, String password) {
        HttpClient client = null;
        HttpMethod methodGet = null;
        AtomCategoryParser atomCategoryParser = null;        
        try {
            client = new HttpClient(new MultiThreadedHttpConnectionManager());
            client.getHttpConnectionManager().getParams().setConnectionTimeout(30000);
            methodGet = new GetMethod(strURL);
            
            // Add auth
            addAuthentication(client, methodGet, user, password, true);                        
            
            // Execute the request
            if(client.executeMethod(methodGet) == 200) {
            	atomCategoryParser = new AtomCategoryParser();
            	atomCategoryParser.parse(methodGet.getResponseBodyAsStream());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (methodGet != null) {
                methodGet.releaseConnection();
            }
        }        
        return atomCategoryParser;
    } 

  /**
   * Same shape as httpGetAtomParser, but returns the body as a DOM from getDocument. A non-200
   * status leaves the result null.
   */
  private static Document httpGetDocument(String strURL, String user, String password) {
        HttpClient client = null;
        HttpMethod methodGet = null;
        Document document = null;
        try {
            client = new HttpClient(new MultiThreadedHttpConnectionManager());
            client.getHttpConnectionManager().getParams().setConnectionTimeout(30000);
            methodGet = new GetMethod(strURL);
            
            // Add auth
            addAuthentication(client, methodGet, user, password, true);                        
            
            // Execute the request
            if(client.executeMethod(methodGet) == 200) {
            	document = getDocument(new InputSource(methodGet.getResponseBodyAsStream()));
            } // else dont do anything
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (methodGet != null) {
                methodGet.releaseConnection();
            }
        }        
        return document;    	
    }
    
   /**
    * Returns the text of the first TITLE element in the fetched page, or null if the fetch failed
    * or the page has no TITLE. GetUsersBlogs drops any workspace for which this is null or blank.
    */
   private static String getTitle(String url, String user, String password) {
        String title = null;
        Document document = null;
        document = httpGetDocument(url, user, password);
        if(document != null) {            
            NodeList nodes = document.getElementsByTagName("TITLE");
            if(nodes.getLength() != 0)
            	title = nodes.item(0).getTextContent();
        }
        return title;
    }
    
   
   /**
    * Turns Date.toString() text back into a Date and then into a UTC timestamp that ends in a
    * literal 'Z'. Locale.US is needed because Date.toString always writes English day and month
    * names.
    */
   private static String getFormatDate(String dateStr) {
    	SimpleDateFormat sdf = new SimpleDateFormat("EEE MMM d HH:mm:ss z yyyy", Locale.US);
    	Date d = null;    	
    	String ret = "";
    	
    	try {
    		d = sdf.parse(dateStr);
    		// Date.toString carries whole seconds only, so the parsed date has 0 ms and the ".S"
    		// field always prints ".0". If parsing fails, the method returns "".
    		sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.S'Z'");
    		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
    		ret = sdf.format(d);
    	} catch (Exception ex) {
    		ex.printStackTrace();
    	}
    	return ret;
    }
   
   /**
    * Returns the HREF of a node only when its REL equals "self" in any case and its TYPE contains
    * "ATOM". If TYPE is missing, the check throws, the exception is caught, and the result is
    * null.
    */
   private static String getAtomLink(Node node) {
       String href = null;
       try {
           Node rel = node.getAttributes().getNamedItem("REL");
           Node type =  node.getAttributes().getNamedItem("TYPE");	
           Node hre =  node.getAttributes().getNamedItem("HREF");
           if(rel != null && hre != null && rel.getNodeValue().equalsIgnoreCase("SELF")
        		  && type.getNodeValue().toUpperCase().contains("ATOM")) {
        	   href = hre.getNodeValue();
           }
       } catch (Exception ex) {
           ex.printStackTrace();
       }
       return href;
   }   
      
    /**
     * Fetches the service document and returns the HREF of the first collection whose title looks
     * like a posts feed, or "" if none is found or anything throws.
     */
    private static String getPostUrl(String url, String user, String password) {
        String postUrl = "";
        Document document = null;
        
        try {
            document = httpGetDocument(url, user, password);
            if(document != null) {            
                
                // Tries the prefixed workspace name first and falls back to the unprefixed one.
                NodeList nodesWorkspace = document.getElementsByTagName("app:workspace");
                if(nodesWorkspace.getLength() == 0)
                	nodesWorkspace = document.getElementsByTagName("workspace");
                
                for(int i1 = 0, size1 = nodesWorkspace.getLength(); i1 < size1; i1++) {
                	Node workspace = nodesWorkspace.item(i1);
                	NodeList nodesWorkspaceCol = workspace.getChildNodes();
                	for(int i2 = 0, size2 = nodesWorkspaceCol.getLength(); i2 < size2; i2++) {
                		Node node = nodesWorkspaceCol.item(i2);
                		// The substring test accepts both "app:collection" and a plain
                		// "collection" child.
                		if(node.getNodeName().toLowerCase().matches(".*collection.*")) {
                			Node collection = node;
                			NodeList nodesCol = node.getChildNodes();
	                		for(int i3 = 0, size3 = nodesCol.getLength(); i3 < size3; i3++) {
	                				// The title test looks only at children whose name contains
	                				// "atom:title". The text must contain "entries" or "post" but
	                				// not "media" or "comment": "Blog Posts" qualifies, "Post
	                				// Comments" does not.
	                				node = nodesCol.item(i3);
		                			// Look for posts url
		                			if(node.getNodeName().toLowerCase().matches(".*atom:title.*") == true && 
		                			   (node.getTextContent().toLowerCase().matches(".*entries.*") || node.getTextContent().toLowerCase().matches(".*post.*")) && 
		                			   node.getTextContent().toLowerCase().matches(".*media.*") == false && node.getTextContent().toLowerCase().matches(".*comment.*") == false) {
		                				// The URL sits on the enclosing collection element, not on
		                				// the title. The early return means the first qualifying
		                				// collection in document order wins.
		                				Node nodePost = collection;
		                				return (nodePost.getAttributes().getNamedItem("HREF").getNodeValue());
		                			}
	                		}
                		}
                	}
                }
            }
        } catch (Exception e) {
        	e.printStackTrace();
        }
        return postUrl;
    }       
    
    /*
     			Converts the BlogPost object to Atom Entry object 
    				atomPostUrl: posts atom url
       		
    */
    private static AtomEntry getAtomEntryFromBlogPost(BlogPost newPost, String atomPostUrl) {        
        // Builds an Atom entry from a post. Any exception, such as a null title, content or
        // publish date, is printed, and the method then returns null or an entry that is only
        // partly built.
        AtomEntry atomPost = null;        
        try {
        	// The updated time comes from the publish date, going through Date.toString and
        	// getFormatDate.
        	AtomDate updated = new AtomDate(getFormatDate(newPost.getDatePublished().toString()));    	
        	// The title escapes only & and <, while the content below also escapes >. The &
        	// replacement runs first so that the ampersands added later are not escaped again:
        	// "a<b" becomes "a&lt;b", not "a&amp;lt;b".
        	AtomText title = new AtomText("html", newPost.getTitle().replaceAll("&", "&amp;").replaceAll("<", "&lt;"));
        	// Escape markup in the content
        	String content = newPost.getContent();
        	content = content.replaceAll("&", "&amp;");
        	content = content.replaceAll("<", "&lt;");
        	content = content.replaceAll(">", "&gt;");
        	AtomTextEntryContent c = new AtomTextEntryContent("html", content);
        	atomPost = new AtomEntry(newPost.getLink(), title, updated);        
        	atomPost.setContent(c);
        	Category category = null;
        	if(newPost.getCategories() != null) {
        		Iterator<Category> iti = newPost.getCategories().iterator();
        		AtomCategory atomCategory = null; 
        		category = null;
        		while(iti.hasNext()) {
        			category = iti.next();
        			// Both the term and the scheme take the category id.
        			atomCategory = new AtomCategory(category.getCategoryId());
        			atomCategory.setScheme(category.getCategoryId());
        			atomPost.addCategory(atomCategory);
        			atomCategory = null;    			
        			category = null;
        		}
        	}
        	// Only the author name is filled in; the other two arguments are empty strings.
        	atomPost.addAuthor(new AtomPerson(newPost.getAuthor(), "", ""));
        	// The link is the target URL passed in: the posts collection for NewPost, and the
        	// entry URL for EditPost and setPostCategories.
        	atomPost.addLink(new AtomLink(atomPostUrl));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return atomPost;    
    }

    /**
     * url is the service document that GetUsersBlogs and GetUserInfo read.
     */
    public AtomApi(URL url) {
        atomUrl =  url;        
    }    
    
    public List GetUsersBlogs(String userName, String password) throws BlogOperationException {
    	// Builds one BlogInfo per workspace that has usable collections. If the fetch fails or
    	// anything throws, the vector is returned with whatever was added so far, possibly empty.
    	Vector blogs = new Vector();
    	BlogInfo info = null;
    	String blogUrl = "";
    	String mediaUrl = "";
    	String categoryUrl = "";
    	Document document = null;
    	
    	try {
    		document = httpGetDocument(atomUrl.toString(), userName, password);    		
            if(document != null) {     
                NodeList nodesWorkspace = document.getElementsByTagName("app:workspace");
                if(nodesWorkspace.getLength() == 0)
                	nodesWorkspace = document.getElementsByTagName("workspace");
                
                for(int i1 = 0, size1 = nodesWorkspace.getLength(); i1 < size1; i1++) {                	
                	info = new BlogInfo();
                	// These are reset for each workspace so that URLs found in one workspace never
                	// carry over to the next.
                	blogUrl = mediaUrl = categoryUrl = "";
                	Node workspace = nodesWorkspace.item(i1);
                	NodeList nodesWorkspaceCol = workspace.getChildNodes();
                	String title = "";
                	for(int i2 = 0, size2 = nodesWorkspaceCol.getLength(); i2 < size2; i2++) {
                		Node node = nodesWorkspaceCol.item(i2);
                		if(node.getNodeName().toLowerCase().matches(".*collection.*"))	{
                			Node collection = node;
                			NodeList nodesCol = node.getChildNodes();
	                		for(int i3 = 0, size3 = nodesCol.getLength(); i3 < size3; i3++) {
	                				node = nodesCol.item(i3);
		                			// Look for posts url
	                				if(node.getNodeName().toLowerCase().matches(".*atom:title.*") == true && 
		                			   (node.getTextContent().toLowerCase().matches(".*entries.*") || node.getTextContent().toLowerCase().matches(".*post.*")) && 
		                			   node.getTextContent().toLowerCase().matches(".*media.*") == false && node.getTextContent().toLowerCase().matches(".*comment.*") == false) {
		                				Node nodePost = collection;		    			                            		
			    			            blogUrl = nodePost.getAttributes().getNamedItem("HREF").getNodeValue();
			    			            // The blog name comes from fetching the posts collection
			    			            // and reading its first TITLE element. If several
			    			            // collections qualify, the last one overwrites the others,
			    			            // since the loop does not stop.
			    			            title = getTitle(blogUrl, userName, password);
		                			}
		                			// Grab media url
		                			if(node.getNodeName().toLowerCase().matches(".*atom:title.*") == true && 		                			   
				                	   node.getTextContent().toLowerCase().matches(".*media.*")){
		                				Node nodeMedia = collection;
		                				mediaUrl = nodeMedia.getAttributes().getNamedItem("HREF").getNodeValue();
		                			} else if(node.getNodeName().toLowerCase().matches(".*categories.*")) {
		                				Node categoryNode = node.getAttributes().getNamedItem("HREF");
		                				// An inline categories element without HREF leaves
		                				// categoryUrl empty.
		                				if(categoryNode != null)
		                					categoryUrl = node.getAttributes().getNamedItem("HREF").getNodeValue();
		                			}
	                		}
                		}
                	}
                	// Workspaces whose posts title could not be read are skipped entirely.
                	if(title == null || title.trim().equals(""))
                		continue;
		            info.name = title;
		            info.id = atomUrl.toString() + "~!" + blogUrl.replaceAll(atomUrl.toString(), "") + "~!" + mediaUrl.replace(atomUrl.toString(), "") + "~!" + categoryUrl.replace(atomUrl.toString(), "");
		            // The url is the same packed id, not a browsable address.
		            info.url = info.id;                	    			            
		            blogs.add(info); 
                }
            }
    	} catch(Exception ex) {
    		ex.printStackTrace();
    	}
    	return blogs;
    }

    public UserInfo GetUserInfo(String userName, String password)
            throws BlogOperationException {
        
    	// Finds the posts collection through the service document, fetches it, and reads the
    	// children of its first AUTHOR element.
    	UserInfo info = new UserInfo();
        Document document = null;
        String contentsString = "";
        
        try {
            contentsString = getPostUrl(atomUrl.toString(), userName, password);        	
		    document = httpGetDocument(contentsString, userName, password);
            if(document != null) {
                NodeList nodesAuthor = document.getElementsByTagName("AUTHOR");
                if(nodesAuthor != null && nodesAuthor.getLength() != 0) {
                    NodeList authorChilds = nodesAuthor.item(0).getChildNodes();
                    for(int i = 0, size = authorChilds.getLength(); i < size; i++) {
                    	Node node = authorChilds.item(i);
                    	if(node.getNodeName().toUpperCase().equals("NAME")) {
                    		info.nickname = node.getTextContent();
                    		// The author's name is used as both the nickname and the id.
                    		info.id = node.getTextContent();
                    	}
                    	if(node.getNodeName().toUpperCase().equals("EMAIL"))
                    		info.email = getAtomLink(node);
                    	if(node.getNodeName().toUpperCase().equals("LINK"))
                    		info.url = node.getAttributes().getNamedItem("HREF").getTextContent();
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
		
		// Every field except email gets a non-null default, so email may still be null.
		info.firstName = "";
		info.lastName = "";
		info.nickname = (info.nickname == null) ? "" : info.nickname;
		info.id =  (info.id == null) ? "" : info.id;
		info.url =  (info.url == null) ? "" : info.url;
        return info;        
    }

    // atomPostUrl: posts atom url
    public String NewPost(String atomPostUrl, String userName, String password,
            BlogPost newPost, boolean publish) throws BlogOperationException {
        
        // Returns the edit URL of the created entry, or null when the response has no entry list.
        String xmlDoc = "";
        String editUrl = null;
        
        try {
        	// Turns the blog id into the posts collection URL.
        	atomPostUrl = getPostUrl(atomPostUrl);
        	AtomEntry atomPost = getAtomEntryFromBlogPost(newPost, atomPostUrl);
            try {
                xmlDoc = " <entry xmlns=\"http://www.w3.org/2005/Atom\">" + atomPost.getContentString() + "</entry>";
                
                EntityEnclosingMethod methodPost = new PostMethod(atomPostUrl);
                methodPost.setRequestEntity(new StringRequestEntity(xmlDoc, "application/atom+xml", "utf-8"));
                methodPost.setRequestHeader("Content-type", "application/atom+xml; charset=utf-8");                
                // httpPost gives null on any exception, and that is reported below as a missing
                // edit link.
                AtomParser tmpAtomParser = httpPost(methodPost, userName, password);
                if(tmpAtomParser != null) {
                	try {
                    	Vector atomEntryList = tmpAtomParser.getAtomEntryList(); 
                    	if(atomEntryList != null) {
                    		// The first entry in the response is taken as the created post. Its
                    		// base is returned, which is the same value getBlogPostFromAtomEntry
                    		// stores as a post id.
                    		AtomEntry tmpEntry = (AtomEntry)atomEntryList.elementAt(0);
                    		editUrl = tmpEntry.getBase();
                    	}
                	}
                	catch(Exception ex) {
                        // Covers, for example, an empty entry list, where elementAt(0) throws.
                        throw new BlogOperationException("Problem with AtomPost, cant get editLink for current Post");
                	}
                }
                else
                    throw new BlogOperationException("Problem with AtomPost, cant get editLink for current Post");
            } catch (BlogOperationException ex) {
            	// Rethrown as is so the specific message is not rewrapped. Any other inner
            	// exception, such as a null atomPost, is printed, and the method then returns
            	// null.
            	throw ex;
            } catch (Exception ex) {
            	ex.printStackTrace();            	
            }            
        } catch (Exception ex) {
        	// Reached, for example, when the blog id is null and getPostUrl throws.
        	throw new BlogOperationException(ex.getMessage());
        }
        return editUrl;
    }

    // atomPostUrl: posts atom url
    public boolean EditPost(String atomPostUrl, String userName, String password,
            BlogPost newPost, boolean publish) throws BlogOperationException {
        
        // atomPostUrl here is the entry's own URL and is used as given, without blog-id splitting.
        // Any failure, including a non-2xx status from executePut, returns false.
        String xmlDoc = "";
        try {        	
        	AtomEntry atomPost = getAtomEntryFromBlogPost(newPost, atomPostUrl);        	
            try {
                xmlDoc = " <entry xmlns=\"http://www.w3.org/2005/Atom\" xmlns:app=\"http://www.w3.org/2007/app\" xml:lang=\"en\">" + atomPost.getContentString() + "</entry>";
                executePut(atomPostUrl, userName, password, xmlDoc);                            
            } catch (Exception ex) {
            	ex.printStackTrace();            	
            	return false;
            }
        } catch (Exception ex) {
        	ex.printStackTrace();
        	return false;
        }
        return true;
    }

    public BlogPost GetPost(String postid, String userName, String password)
            throws BlogOperationException {

        // postid is fetched directly as a URL, and the first entry in the response is converted. A
        // failed fetch, an empty entry list or any exception gives null.
        AtomParser atomParser = null;
        BlogPost ret = null;
        AtomEntry atomPost = null;
        
        try {
        	atomParser = httpGetAtomParser(postid, userName, password);
        	if(atomParser != null)	{
            	Vector atomEntryList = atomParser.getAtomEntryList(); 
    			if(atomEntryList != null)
    				atomPost = (AtomEntry)atomEntryList.elementAt(0);
    			if(atomPost != null)
    				ret = getBlogPostFromAtomEntry(atomPost);
        	}
		} catch (Exception ex) {            
            ret = null;
        }         
        return ret;
    }

    public List GetRecentPosts(String blogUrl, String userName, String password, int num)
            throws BlogOperationException {
    	// Both lines run outside the try, so a null blog id or a negative num throws out of the
    	// method.
    	String atomPostUrl = getPostUrl(blogUrl);
        // If the fetch fails, this empty vector stays in place and an empty list is returned; if
        // the parser reports a null list, the result is null.
        Vector atomEntryList = new Vector(num);
        
    	try {
        	AtomParser atomParser = httpGetAtomParser(atomPostUrl, userName, password);
    		if(atomParser !=null  ){
    			atomEntryList = atomParser.getAtomEntryList();
    		}
		} catch (Exception ex) {
			ex.printStackTrace();
        }         

    	BlogPost b = null;
    	Vector ret = null;
    	
    	if(atomEntryList != null) {
    		ret = new Vector(num); 
	    	// Looks only at the first num entries and keeps those that have a published date.
	    	// Example: with num 3 and entries [A published, B unpublished, C published, D
	    	// published], the result is [A, C].
	    	for(int i = 0, size = atomEntryList.size(); i < size; i++) {
	    		if(i < num) {
	    			if(((AtomEntry)atomEntryList.elementAt(i)).getPublished() != null ) {
	    				b = getBlogPostFromAtomEntry((AtomEntry)atomEntryList.elementAt(i));
	    				ret.add(b);
	    			}
	    		}
	    		else
	    			break;
	    	}
    	}
        return ret;
    }

    public boolean DeletePost(String postid, String userName, String password)
            throws BlogOperationException {
        
    	// postid is the entry URL to delete.
    	HttpMethod methodDelete = new DeleteMethod(postid);
    	try {            
            // Create the client
            HttpClient client = new HttpClient(new MultiThreadedHttpConnectionManager());
            client.getHttpConnectionManager().getParams().setConnectionTimeout(30000);

            // Add auth
            addAuthentication(client, methodDelete, userName, password, true);
            
            client.executeMethod(methodDelete); 
            // Only status 200 counts as success; any other status, including other 2xx codes,
            // gives false.
            return methodDelete.getStatusCode() == 200;
    	} catch(Exception ex) {
    		ex.printStackTrace();
    		return false;
    	}         
    }

    public String NewMediaObject(String blogAlias, String userName,
            String password, BlogOperations.MediaObjectInfo info)
            throws BlogOperationException {
        
        // Before uploading, ImageInfo must recognise the bytes as an image; otherwise a
        // format-not-supported exception is thrown. The bytes are wrapped in a fresh stream for
        // the upload, and the MIME type it detected becomes the Content-type.
        String retVal = "";
        String atomMediaUrl = getMediaUrl(blogAlias);
    	ImageInfo imageInfo = new ImageInfo();
		imageInfo.setInput(new ByteArrayInputStream(info.content));

		if(imageInfo.check())
		{
			try 
			{
		         // Prepare the request
				EntityEnclosingMethod methodPost = new PostMethod(atomMediaUrl);
				methodPost.setRequestEntity(new InputStreamRequestEntity(new ByteArrayInputStream(info.content)));		        
				methodPost.setRequestHeader("Content-type", imageInfo.getMimeType());
				methodPost.setRequestHeader("Title", info.name);
				// info.name is sent as both the Title and the Slug header.
				methodPost.setRequestHeader("Slug", info.name);

				AtomParser tmpAtomParser = httpPost(methodPost, userName, password);            
	            // If httpPost returned null, this throws, and the exception becomes the
	            // BlogOperationException below.
	            int size = tmpAtomParser.getAtomEntryList().size();
	            for(int i = 0; i < size; i++)
	            {
	            	AtomEntry tmpAtomEntry = (AtomEntry)tmpAtomParser.getAtomEntryList().get(i);
	            	// Returns the id of the first entry whose content type contains "image" or
	            	// "octet-stream". If none matches, the result stays "".
	            	if(tmpAtomEntry.getContent().getType().matches(".*image.*") == true ||
	            	   tmpAtomEntry.getContent().getType().matches(".*octet-stream.*") == true)
	            	{
	            		retVal = tmpAtomEntry.getId();
	            		break;
	            	}
	            }
			} 
			catch (Exception ex) 
			{
				throw new BlogOperationException("Problem with AtomPost, cant get editLink for current Post");
			}         
		}
		else
		{
			throw new BlogOperationFormatNotSupportedException();
		}
        // The resulting id is also written back into the caller's info object.
        info.url = retVal;
        return retVal;
    }

    public List GetCategories(String blogId, String userName, String password)
            throws BlogOperationException {

    	AtomCategoryParser atomCategoryParser = null;
	    Vector categories = null;
    	// The category document URL comes from segment 3 of the blog id; with no such segment,
    	// this is the base URL.
    	String categoryUrl = getCategoryUrl(blogId);
        try {
        	try {
        		atomCategoryParser = httpGetAtomCategoryParser(categoryUrl, userName, password);    
        		if(atomCategoryParser != null)
        			categories = atomCategoryParser.getCategoryList();
    		} catch (Exception ex) {
    			ex.printStackTrace();
            }
            
            // A failed fetch leaves categories null, and converting null yields a single
            // "Uncategorized" entry instead of an empty result.
            categories = getCategoryFromAtomCategory(categories == null ? null : categories.iterator());            
        } catch (Exception ex) {
        	ex.printStackTrace();
        }                
        return categories;
    }

    public List getPostCategories(String postID, String userName,
            String password) throws BlogOperationException {
        // Reads the categories of the first entry at postID. If the fetch fails, the result is
        // null; if the entry has no category iterator, the result is the "Uncategorized" fallback.
        AtomParser atomParser = null;
    	Vector categories = null;
		try {
        	atomParser = httpGetAtomParser(postID, userName, password);
    		if(atomParser != null) {
    			AtomEntry atomEntry = ((AtomEntry)atomParser.getAtomEntryList().elementAt(0));
    			Iterator categoriesIterator = atomEntry.getCategories();
    			categories = getCategoryFromAtomCategory(categoriesIterator);
    		}
		} catch (Exception ex) {
			ex.printStackTrace();
        }       
        return categories;
    }

    public void setPostCategories(String postID, String userName,
            String password, Vector categories) throws BlogOperationException {
    	try { 
			// The post is re-fetched and its categories are cleared, so the new set fully replaces
			// the old one. If GetPost returns null, this throws and the exception is rewrapped
			// below.
			BlogPost post = GetPost(postID, userName, password);
			post.setCategories(new HashSet());
			AtomEntry atomEntry = getAtomEntryFromBlogPost(post, postID);	        
			if(atomEntry != null) {
				Category category = null;
				AtomCategory atomCategory = null;
			    if(categories != null ) {
			    	Iterator iti = categories.iterator();
			    	category = null; 			    	
			        while(iti.hasNext()) {
			        	category = (Category)iti.next();
			        	// Here the term comes from the category name and the scheme from the id,
			        	// whereas getAtomEntryFromBlogPost uses the id for both.
			        	atomCategory = new AtomCategory(category.getName());
			        	atomCategory.setScheme(category.getCategoryId());
			    		atomEntry.addCategory(atomCategory);
	        			category = null;
	        			atomCategory = null;	        			
			        }
			    }
			    String xmlDoc = " <entry xmlns=\"http://www.w3.org/2005/Atom\">" + atomEntry.getContentString() + "</entry>";
			    // The rebuilt entry is written back to the same post URL with PUT.
			    executePut(postID, userName, password, xmlDoc);                            
			}

		} catch (Exception  exception) {
			exception.printStackTrace();
			throw new BlogOperationException(exception.getMessage());
		}             
    }

    private static BlogPost getBlogPostFromAtomEntry(AtomEntry ae)	{
    	// Maps an entry onto a BlogPost, with the entry's base as the post id and its Atom id as
    	// the link. Any exception is printed and the partly filled post is returned.
    	BlogPost ret = null;
    	try {
    		ret = new BlogPost();
    		if(ae.getContent() == null)
    			ret.setContent(""); 
    		else
    			ret.setContent(ae.getContent().getContent());
    		ret.setPosted(true);
    		ret.setPostId(ae.getBase());
    		ret.setLink(ae.getId());    		
    		// The publish date prefers the updated time and the created date prefers the published
    		// time; each falls back to the other. If both are null, this throws.
    		ret.setDatePublished((ae.getUpdated() != null ? ae.getUpdated() : ae.getPublished()).toDate());
    		ret.setDateCreated((ae.getPublished() != null ? ae.getPublished() : ae.getUpdated()).toDate());
    		// Entries without categories get the single "Uncategorized" category.
    		Vector categories = getCategoryFromAtomCategory(ae.getCategories());
    		if(categories != null) {
    			Set s = new HashSet();
        		int size = categories.size();
        		for(int i = 0; i < size; i++) {
        			s.add((Category)categories.elementAt(i));
        		}  
        		ret.setCategories(s);
    		}    		
    		ret.setTitle(ae.getTitle().getContent());
    		Iterator tempIterator = ae.getAuthors();
    		if(tempIterator != null && tempIterator.hasNext())
    			ret.setAuthor(((AtomPerson)tempIterator.next()).getName());
    	} catch (Exception ex) {
    		ex.printStackTrace();
        }                      		
    	return ret;
    }
    
    private static Vector getCategoryFromAtomCategory(Iterator iti)	{
    	// The term becomes both the id and the name of each Category. A null iterator gives one
    	// "Uncategorized" category, while an empty iterator gives an empty vector.
    	Vector categories = null;
    	Category category = null;
        AtomCategory atomCategory = null;
		try {
			if(iti != null) {
				categories = new Vector();
		        while (iti.hasNext()) {
		            atomCategory = (AtomCategory)iti.next();		                
		            category = new Category();
		            category.setCategoryId(atomCategory.getTerm());
		            category.setName(atomCategory.getTerm());
		            categories.add(category);
		            category = null;
		            atomCategory = null;
		        }				
			}
			else {
				categories = new Vector();
	            category = new Category();
	            category.setCategoryId("Uncategorized");
	            category.setName("Uncategorized");
	            categories.add(category);
			}
		} catch (Exception ex) {}
		return categories;
    }     
}

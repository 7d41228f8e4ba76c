package com.briteria.publishing;

import com.briteria.Logger;
import com.briteria.BriteriaApp;
import com.briteria.data.Blog;
import com.briteria.data.Preferences;
import com.briteria.publishing.xmlrpc.BlogOperationException;
import com.briteria.publishing.xmlrpc.BlogOperations;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.GetMethod;
import org.cyberneko.html.parsers.DOMParser;
import org.dom4j.Attribute;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Static helpers for setting up a blog: listing blogs, discovering the platform and converting
 * post text.
 */
public class BlogUtil {	

/* Retrieve a list of the user's blogs
 * @return List of the user's blogs, or null if the platform is not supported
 */
	public static List getUsersBlogs(int platform, URL rpcUrl, String code, String user) throws BlogOperationException{
		BlogOperations publishing;
		try{
			publishing = new SmartBlogApi(platform, rpcUrl);
		}catch(BlogPlatformNotSupportedException e){
			Logger.error("Platform is not supported");
			return null;
		}
		
		return publishing.GetUsersBlogs(code, user);
	}

/* Attempt to discover the blog platform and possibly the
 * editor API path automatically from a given URL
 */
	public static Object[] discoverBlogPlatform(String path, String user, String password){
		String rsd_path = null;
		String atom_service = null;
		String rsd_platform = null;
		int platform=BlogPlatforms.UNKNOWN;
		int api=BlogPlatforms.UNKNOWN;
		String api_path=null;
		
		Logger.info("Autodiscovering platform for "+path);
		
		////////////////////////////////////////////
		// Scrape <link> elements in page HTML
		//   RSD
		//   Atom Service
		////////////////////////////////////////////
		// 
		Logger.info("Trying to auto-discover platform from <link> elements");
		Logger.debug("Getting document from "+path);
		Document document = null;
		HttpClient client = new HttpClient();

		UsernamePasswordCredentials credentials =
	    	new UsernamePasswordCredentials(user,password);

		String host = null;
		// If the path is not a valid URL the host stays null, which AuthScope treats as matching
		// any host.
		try{ host = new URL(path).getHost(); }catch(MalformedURLException e){}
	    client.getState().setCredentials(
	    	new AuthScope(host, AuthScope.ANY_PORT),
	    	credentials
	    );
	    
		// Fetch the page and parse it as HTML into a DOM tree
		GetMethod getMethod = null;
		InputStream docStream = null;
		
		try{
			getMethod = new GetMethod(path);
			// Execute request
			int result = client.executeMethod(getMethod);

			// Only a 200 response is parsed. Any other status leaves document null, which also
			// skips the generator scan below.
			if (result == 200){
				docStream = getMethod.getResponseBodyAsStream();
				
				InputSource docSource = new InputSource(docStream);
				DOMParser parser = new DOMParser();
				
			    // normalise element and attribute names to upper case
			    parser.setProperty("http://cyberneko.org/html/properties/names/elems", "upper");
			    parser.setProperty("http://cyberneko.org/html/properties/names/attrs", "upper"); 
				
				parser.parse(docSource);
				document = parser.getDocument();
				
				NodeList links = document.getElementsByTagName("LINK");
				String link_rel = null, link_href = null, link_type = null;
				for (int i=0;i<links.getLength();i++){
					NamedNodeMap attrs = links.item(i).getAttributes();
					Node attr;
					
					// Read the link's attributes
					attr = attrs.getNamedItem("REL");
					link_rel = (attr != null) ? attr.getNodeValue() : null;
					attr = attrs.getNamedItem("HREF");
					link_href = (attr != null) ? attr.getNodeValue() : null;
					attr = attrs.getNamedItem("TYPE");
					link_type = (attr != null) ? attr.getNodeValue() : null;
			
					// Respect RSD link
					if (link_rel != null && link_href != null && 
							link_rel.equalsIgnoreCase("EditURI")){
						// Until both links are found, a later EditURI link replaces an earlier
						// one.
						rsd_path = link_href;
					}
					
					// Discover Atom service
					if (link_rel != null && link_href != null && link_type != null){
						if (
							link_type.equalsIgnoreCase("application/atomsvc+xml") || 
                            link_type.equalsIgnoreCase("application/atomserv+xml")
						) atom_service = link_href;
					}
					
					// If we got what we wanted already, break out now since the rest will be a waste of time
					if (rsd_path != null && atom_service != null) break;
					
				} // loop
			}
			
		}catch(org.xml.sax.SAXException e){
			Logger.error("Exception parsing document from "+path+": "+e.getMessage());
		}catch(IOException e){
			Logger.error("Exception reading from "+path+": "+e.getMessage());
		}finally {
			// Release current connection to the connection pool 
			// once you are done
			if (docStream != null){
				try{docStream.close();docStream=null;}catch(Exception e){}
			}
			if (getMethod != null) getMethod.releaseConnection();
		}
	
		// if we found atom
		if (atom_service != null){
			api_path = atom_service;
			rsd_platform = "atom";
		}
		// else if there's no RSD link e.g. Squarespace, make it up as per the RSD discovery spec
		else if (rsd_path == null){
			Logger.info("Trying /rsd.xml");
			try{
				URL u = new URL(path);
				String r_path = u.getPath();
				if (!r_path.endsWith("/")){
					 r_path = u.getPath()+"/";
				}
				// A missing port is -1, which the constructor leaves out. The query and fragment
				// are dropped, so a page path "/blog?x=1" probes "/blog/rsd.xml".
				rsd_path = new URL(u.getProtocol(),u.getHost(),u.getPort(),r_path+"rsd.xml").toString();
			}catch(MalformedURLException e){
				Logger.error("Cannot create URL to get /rsd.xml: "+e.getMessage());
			}
		}
				
		if (atom_service == null && rsd_path != null){
			// Get RSD Platform & Path
			try{
				getMethod = new GetMethod(rsd_path);
				
				// A relative EditURI href starting with "/" is taken from the host root. Any other
				// href is appended to the page path: page "/blog" with "rsd.xml" gives
				// "/blog/rsd.xml".
				if (getMethod.getURI().isRelativeURI()){
					try{
						URL u = new URL(path);
						String r_path = u.getPath();
						if (!r_path.endsWith("/")){
							 r_path = u.getPath()+"/";						
						}
						rsd_path = (new URL(u.getProtocol(),u.getHost(),u.getPort(),(rsd_path.startsWith("/") ? "" : r_path)+rsd_path)).toString();
					}catch(MalformedURLException e){
						Logger.error("Cannot create URL to get /rsd.xml: "+e.getMessage());
					}
					getMethod = new GetMethod(rsd_path);
				}

				Logger.debug("Getting RSD document");
				// Execute request
				int result = client.executeMethod(getMethod);
	
				if (result == 200) {
					docStream = getMethod.getResponseBodyAsStream();
					Logger.debug("Parsing RSD");
					// org.dom4j
					SAXReader saxReader = new SAXReader();
					saxReader.setValidation(false);
					// never resolve external entities or DTDs from the remote document
					saxReader.setEntityResolver(new EntityResolver(){
						public InputSource resolveEntity(String publicId, String systemId){
							return new InputSource(new StringReader(""));
						}
					});
					org.dom4j.Document rsdDocument;
					
					rsdDocument = saxReader.read(docStream);
					Logger.debug(rsdDocument.asXML());
					
					Element rsd = rsdDocument.getRootElement();
					// A missing service or apis element throws NullPointerException, which is
					// caught below as a malformed document.
					Element service = rsd.element("service");
					
					Element engine = service.element("engineName");
					if (engine != null){
						rsd_platform = engine.getText();
						Logger.info("Found platform name from RSD: "+rsd_platform);
					}
					
					Element apis = service.element("apis");
									
					List all_apis = apis.elements("api");
					Iterator api_it = all_apis.iterator();
					while (api_it.hasNext()){
						Element current_api = (Element)api_it.next();
						Attribute attr;
						
						// Right now we only care about which one is preferred
						attr = current_api.attribute("preferred");
						if (
							attr != null && 
							attr.getValue().equalsIgnoreCase("true")
						){
							attr = current_api.attribute("name");
							if (attr != null){
				    			String api_str = attr.getValue();
								api = BlogPlatforms.fromString(api_str);
								Logger.info("Found preferred API from RSD: "+api);
								
							}
							// platform is not assigned until after discovery, so it is still
							// UNKNOWN here and the apiLink is always taken when present.
							if (platform==BlogPlatforms.UNKNOWN){
								attr = current_api.attribute("apiLink");
								if (attr != null){
									api_path = attr.getValue();
									Logger.info("Found endpoint URL from RSD: "+api_path);
								}
							}
							// stop at the first preferred API
							break;
						}
					}
				}
			}catch(HttpException e){
				Logger.error("Exception getting RSD from "+rsd_path+": "+e.getMessage());
			}catch(IOException e){
				Logger.error("Exception reading from "+path+": "+e.getMessage());
			}catch(DocumentException e){
				Logger.error("Exception parsing RSD from "+path+": "+e.getMessage());
			}catch(NullPointerException e){
				Logger.error("NullPointerException trying to navigate RSD, the document is probably malformed");
				Logger.error(e.getMessage());
			}catch(IllegalArgumentException e){
				Logger.error("Cannot get RSD from "+path+": "+e.getMessage());
			}finally {
	            // Release current connection to the connection pool 
	            // once you are done
				if (docStream != null){
					try{docStream.close();docStream=null;}catch(Exception e){}
				}
				getMethod.releaseConnection();
			}
		}

		////////////////////////////////////////////
		// Scrape <meta name="generator"> in page HTML
		////////////////////////////////////////////
		// 
		if (rsd_platform == null && document != null){
			Logger.info("Trying to guess from <meta name=\"generator\">");
			NodeList links = document.getElementsByTagName("META");
			for (int i=0;i<links.getLength();i++){
				NamedNodeMap attrs = links.item(i).getAttributes();
				Node attr;
				
				attr = attrs.getNamedItem("NAME");
				String meta_name = (attr != null) ? attr.getNodeValue() : null;
		
				attr = attrs.getNamedItem("CONTENT");
				String meta_content = (attr != null) ? attr.getNodeValue() : null;

				if (meta_name != null && meta_content != null && 
						meta_name.equalsIgnoreCase("generator")){
					Logger.info("Found generator: "+meta_content);
					rsd_platform = meta_content;
					break;
				}
			}
		}
		
		////////////////////////////////////////////
		// Map the platform name found, or else the URL itself, to a platform id
		////////////////////////////////////////////
		// 
		if (rsd_platform != null){
			// Names are matched by keyword, so a generator such as "WordPress 2.3" gives
			// WORDPRESS. With no name at all, the URL text is matched instead.
			platform = BlogPlatforms.fromString(rsd_platform);
		}else{
			platform = BlogPlatforms.fromString(path);
		}
		
		return new Object[]{new Integer(platform),new Integer(api),api_path};
	}
	
	// Convenience version when username and password are not required
	public static Object[] discoverBlogPlatform(String path){
		return discoverBlogPlatform(path,"","");
	}
	
/* Add HTML's <br /> tags to a string at end of each line
 */
	public static String nl2br(String input){
		// Only "\n" is matched, so "a\r\nb" becomes "a\r<br />\nb".
		return input.replaceAll("\n","<br />\n");
	}

/* Convert <br /> tags and <p> paragraphs back into plain newlines
 */
	public static String br2nl(String input){
		// straight line breaks to newlines
		String start = input.replaceAll("<br\\s*/?>\n*","\n");
		
		// turn paragraphs into multiple newlines
		Pattern p;
	    Matcher m;
	    String replacement;
	    // With DOTALL a paragraph may span lines, and the lazy match pairs each <p> with its
	    // nearest </p>. "<p>a</p><p>b</p>" becomes "\na\n\nb\n". A <p> carrying attributes is not
	    // matched.
	    p = Pattern.compile("<p>(.*?)</p>", Pattern.DOTALL );
	    m = p.matcher(start);
	    replacement = "\n$1\n";
	    start = m.replaceAll(replacement);
	    
	    // trim any blank lines from the start
	    start = start.replaceFirst("\n*","");
	    
		// Only leading newlines are trimmed, so the example above returns "a\n\nb\n" with its
		// trailing newline kept.
		return start;
	}
	
/* Shift a date returned by the server by the blog's UTC offset
 * for platforms that report server-local time
 */
	
	public static void adjustTimezoneFromServer(Blog blog, Date date){
		// The date is modified in place, and only MovableType, WordPress and Blogware ids are
		// shifted. The raw offset ignores daylight saving: a zone at +2h moves the date 7,200,000
		// ms earlier. An unrecognised zone ID resolves to GMT, so the offset is 0.
		int platform = blog.getPlatform();
		String timezone = blog.getTimeZone();
		int offset = 0;
		
		// these platforms return timestamps in the server's timezone
		// so adjust the returned date by the configured UTC offset
		if ( 
			platform == BlogPlatforms.MOVABLETYPE || 
			platform == BlogPlatforms.WORDPRESS || 
			platform == BlogPlatforms.BLOGWARE
		){
			// if the blog object's timezone is set, use that instead of the user's default tz
			if (timezone != null){
				TimeZone this_tz = TimeZone.getTimeZone(blog.getTimeZone());
				offset = this_tz.getRawOffset();
			}else{
				String user_tz = BriteriaApp.preferences.getString(Preferences.TIMEZONE);
				TimeZone this_tz = TimeZone.getTimeZone(user_tz);
				offset = this_tz.getRawOffset();
			}
			date.setTime(date.getTime()-offset);
		}
	}
}

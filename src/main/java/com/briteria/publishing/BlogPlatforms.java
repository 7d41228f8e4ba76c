/*
 * Maps blog platform names to integer ids and describes each platform: which API protocol it
 * speaks, whether it supports file uploads and an editable endpoint, and its default endpoint URL.
 * fromString turns free text into an id. getApi collapses an id to an API id, which
 * supportsFileUploads and supportsEditableEndpointPath then switch on. getStrings lists display
 * names in id order, so an id doubles as an index into that list.
 */
package com.briteria.publishing;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Vector;

public class BlogPlatforms {
	/**
	 * Ids 0 to 14 follow the order of the getStrings entries; UNKNOWN (-1) has no display name.
	 */
	public static final int 	UNKNOWN = -1,
							BLOGGER = 0,
							METAWEBLOG = 1,
							MOVABLETYPE = 2,
							WORDPRESS = 3,
							BLOGWARE = 4,
							TYPEPAD = 5,							
							DAIRYLAND = 6,
							SQUARESPACE = 7,
							BLOGHARBOR = 8,
							DRUPAL = 9,
							MSN = 10,
							BLOGGER2 = 11,
							LYCOS = 12,
							LIVEJOURNAL = 13,
							ATOM = 14;
							
	/**
	 * Filled on the first getStrings call and shared by every later caller.
	 */
	static Vector strings;
	
	public static int fromString(String platform){
		// Every test runs in turn, so the last matching substring wins: "blogger atom" matches
		// blogger and then atom, giving ATOM. Any text containing blogger or blogspot yields
		// BLOGGER2, never BLOGGER. The platform argument must be non-null because of toLowerCase.
		int platform_id=UNKNOWN;
		platform = platform.toLowerCase();
		if (platform.matches(".*blogger.*")) platform_id = BLOGGER2;
		if (platform.matches(".*blogspot.*")) platform_id = BLOGGER2;
		if (platform.matches(".*metaweblog.*")) platform_id = METAWEBLOG;
		if (platform.matches(".*movable.*")) platform_id = MOVABLETYPE;
		if (platform.matches(".*wordpress.*")) platform_id = WORDPRESS;
		if (platform.matches(".*blogware.*")) platform_id = BLOGWARE;
		if (platform.matches(".*typepad.*")) platform_id = TYPEPAD;
		if (platform.matches(".*msn.*")) platform_id = MSN;
		if (platform.matches(".*drupal.*")) platform_id = DRUPAL;
		if (platform.matches(".*lycos.*")) platform_id = LYCOS;
		if (platform.matches(".*livejournal.*")) platform_id = LIVEJOURNAL;
		if (platform.matches(".*atom.*")) platform_id = ATOM;
		
		return platform_id;
	}
	
	// display names of the platforms, indexed by platform id
	public static Vector getStrings(){
		if (strings==null){
			strings = new Vector();
			strings.add("Blogger API");
			strings.add("Metaweblog API");
			strings.add("MovableType");
			strings.add("WordPress");
			strings.add("Blogware");
			strings.add("TypePad");
			strings.add("DairyLand");
			strings.add("SquareSpace");
			strings.add("BlogHarbor");
			strings.add("Drupal");
			strings.add("MSN Spaces");
			strings.add("Blogger");
			strings.add("Lycos Blog Builder");
			strings.add("LiveJournal");
			strings.add("Atom API");
		}
		return strings;
	}
	
	// Returns the API id used to talk to the given platform
	public static int getApi(int blog_id){
		// WORDPRESS (3) gives MOVABLETYPE (2), and MSN (10) gives METAWEBLOG (1); ids outside the
		// cases give UNKNOWN.
		switch(blog_id){
			case BLOGGER:
			case BLOGGER2:
			case LIVEJOURNAL: return blog_id;
			case METAWEBLOG:
			case DAIRYLAND: 
			case SQUARESPACE: 
			case MSN: 
			case LYCOS: return METAWEBLOG;
			case MOVABLETYPE: 
			case WORDPRESS:
			case BLOGWARE:
			case TYPEPAD:
			case BLOGHARBOR:
			case DRUPAL: return MOVABLETYPE;
			case ATOM: return ATOM;
			default: return UNKNOWN;
		}
	}
	
	public static boolean supportsFileUploads(int blog_id){	
		int api = getApi(blog_id);
		// BLOGGER, BLOGGER2, LIVEJOURNAL and UNKNOWN all fall to false.
		switch(api){
			case MOVABLETYPE:
			case METAWEBLOG: return true;
			case ATOM: return true;
			case BLOGGER:
			default: return false;
		}
	}
	
	public static boolean supportsEditableEndpointPath(int blog_id){
		int api = getApi(blog_id);
		// Only BLOGGER2 returns false; every other id, UNKNOWN included, reaches the final true.
		switch(api){
			case MOVABLETYPE:
			case METAWEBLOG: return true;
			case BLOGGER2: return false;
		}
		return true;
	}
	
	public static String getDefaultEndpointPath(int platform_id, URL path_root){
		try{
			switch(platform_id){
				case WORDPRESS: return (new URL(path_root,"xmlrpc.php")).toString();
				case BLOGWARE:
				case BLOGHARBOR: return "http://www.blogware.com/xmlrpc.cgi";
				case SQUARESPACE: return "http://www.squarespace.com/do/process/external/PostInterceptor";
				case TYPEPAD: {
					String typepad_path = "http://www.typepad.com/t/api";
				}
				// TYPEPAD reaches this line after its block, so it gets the same
				// path_root-relative xmlrpc.php address.
				return (new URL(path_root,"xmlrpc.php")).toString();
				case LIVEJOURNAL: return "http://www.livejournal.com/interface/xmlrpc/";
				case MSN: return "https://storage.msn.com/storageservice/MetaWeblog.rpc";
				default: return path_root.toString();
			}
		}catch(MalformedURLException e){
			// return blank string if it's not valid
			return "";
		}
	}
}

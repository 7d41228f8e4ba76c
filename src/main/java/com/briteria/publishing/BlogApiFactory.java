/*
 * Picks a BlogOperations implementation for a numeric platform code and endpoint URL, building a
 * new instance on every call.
 */
package com.briteria.publishing;

import com.briteria.publishing.xmlrpc.BlogOperations;
import com.briteria.publishing.xmlrpc.BloggerAPI;
import com.briteria.publishing.xmlrpc.MetaweblogAPI;
import com.briteria.publishing.xmlrpc.MovableTypeApi;

import java.net.URL;

public class BlogApiFactory {
	public static BlogOperations GetAPIForPlatform(int platform,URL endPoint) throws BlogPlatformNotSupportedException{
		BlogOperations bo = null;
		switch(platform) {
			case BlogPlatforms.BLOGGER: bo = new BloggerAPI(endPoint);break;
			case BlogPlatforms.METAWEBLOG: bo = new MetaweblogAPI(endPoint);break;
			case BlogPlatforms.MOVABLETYPE: bo = new MovableTypeApi(endPoint);break;
			// Any code not matched above, including unknown values, goes to SmartBlogApi along
			// with the platform code itself.
			default:bo = new SmartBlogApi(platform,endPoint);break;
		}
		return bo;
	}
}

/*
 * Sends a weblogUpdates.ping XML-RPC call through a client whose transport comes from
 * BriteriaXmlRpcTransportFactory bound to the same server URL. The three-argument overload passes
 * no RSS URL. Call and I/O failures are logged rather than thrown, so callers get no signal that a
 * ping failed.
 */
package com.briteria.publishing.xmlrpc;

import com.briteria.Logger;

import java.io.IOException;
import java.net.URL;
import java.util.Vector;

import org.apache.xmlrpc.XmlRpc;
import org.apache.xmlrpc.XmlRpcClient;
import org.apache.xmlrpc.XmlRpcException;

/**
 * Sends ping messages to a ping server (e.g. rcs.weblogs.com)
 */
public class Ping
{
    private static final String METHOD = "weblogUpdates.ping";    
 
    /**
     * Sends a ping to a weblog ping server
     *  
     * @param pingServerUrl
     * @param blogName
     * @param blogUrl
     * @param rssUrl optional, not sent when null
     */
    public static void ping(URL pingServerUrl, String blogName, String blogUrl, String rssUrl)
    {
        try
        {
            // The driver setting is static on XmlRpc, so it affects every client; if the class is
            // absent, the error escapes as an unchecked exception.
            XmlRpc.setDriver("xerces");
        }
        catch (ClassNotFoundException ex)
        {
            throw new RuntimeException(new BlogOperationRpcException(ex));
        }       
        
        XmlRpcClient xmlrpc = new XmlRpcClient(pingServerUrl, 
            new BriteriaXmlRpcTransportFactory(pingServerUrl)); 
              
        // Parameters are positional: name, then blog URL, then the RSS URL only when given, so a
        // null rssUrl sends two parameters instead of three.
        Vector args = new Vector();
        args.addElement(blogName);
        args.addElement(blogUrl);
        
        if (rssUrl != null)
        {
            args.addElement(rssUrl);
        }
        
        try
        {
            // The server's reply is discarded.
            xmlrpc.execute(METHOD, args);
        }
        catch(XmlRpcException ex)
        {
            Logger.error("Error pinging " + pingServerUrl.toString() + ": " + 
                    ex.getMessage());
        }
        catch(IOException ex) 
        {
            Logger.error("Error pinging " + pingServerUrl.toString() + ": " + 
                    ex.getMessage());
        }
    }
    
    public static void ping(URL pingServerUrl, String blogName, String blogUrl)
    {
        ping(pingServerUrl, blogName, blogUrl, null); 
    }
    
}

/*
 * Builds Apache XML-RPC Commons HTTP transports that post to the stored URL with a "Briteria" user
 * agent and optional Basic authentication. The URL and credentials sit in fields that are read
 * only when createTransport runs, so setters must be called before a transport is created.
 */
package com.briteria.publishing.xmlrpc;

import java.net.URL;

import org.apache.xmlrpc.CommonsXmlRpcTransport;
import org.apache.xmlrpc.XmlRpcClientException;
import org.apache.xmlrpc.XmlRpcTransport;
import org.apache.xmlrpc.XmlRpcTransportFactory;

public class BriteriaXmlRpcTransportFactory implements XmlRpcTransportFactory
{
    private URL url = null;
    private String user;
    private String pass;    
    
    public BriteriaXmlRpcTransportFactory(URL url)
    {
        this.url = url;
    }
    
    public XmlRpcTransport createTransport() throws XmlRpcClientException
    {
        CommonsXmlRpcTransport transport = new CommonsXmlRpcTransport(url);
        transport.setUserAgent("Briteria");
        
        // Both values must be non-null; setting only one leaves the transport unauthenticated.
        if (user != null && pass != null)
        {
            transport.setBasicAuthentication(user, pass);
        }
        
        return transport;
    }
    
    /** Sets Basic authentication credentials.
     * @param user Basic authentication username.
     * @param pass Basic authentication password. 
     */
    public void setBasicAuthentication(String user, String pass)
    {
        this.user = user;
        this.pass = pass;
    }
    
    public void setProperty(String key, Object value)
    {
        if ("url".equals(key))
        {
            // Only the "url" key is recognised and other keys are ignored; a value that is not a
            // URL throws ClassCastException.
            url = (URL)value;
        }
    }    
}

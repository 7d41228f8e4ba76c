package com.briteria.publishing.xmlrpc;

import com.briteria.Logger;

import java.io.IOException;
import java.net.URL;
import java.util.TimeZone;
import java.util.Vector;

import org.apache.xmlrpc.XmlRpc;
import org.apache.xmlrpc.XmlRpcClient;
import org.apache.xmlrpc.XmlRpcException;

/**
 * Abstract class for handling XML-RPC operations
 */
public abstract class XmlRpcApi
{
    
    protected XmlRpcClient xmlrpc;
        
    /**
     * Constructs a XML-RPC API object
     * 
     * @param serverUrl
     */
    public XmlRpcApi(URL serverUrl)
    {        
        try
        {
            // The driver is set on the static XmlRpc class, so it applies to every client in the
            // JVM. The checked failure is wrapped because the constructor declares none.
            XmlRpc.setDriver("xerces");
        }
        catch (ClassNotFoundException ex)
        {
            throw new RuntimeException(new BlogOperationRpcException(ex));
        }          
        
        xmlrpc = new XmlRpcClient(serverUrl, 
                new BriteriaXmlRpcTransportFactory(serverUrl));
        // Dates in requests and replies are converted using UTC, not the JVM's default zone.
        xmlrpc.setTimeZone(TimeZone.getTimeZone("UTC"));
    }
    
    
    /**
     * Constructs a XML-RPC API object that requires credentials, which are
     * communicated via Basic Authentication (good old HTTP authentication)
     * 
     * @param serverUrl
     * @param username
     * @param password
     */
    public XmlRpcApi(URL serverUrl, String username, String password)
    {
        try
        {
            XmlRpc.setDriver("xerces");
        }
        catch (ClassNotFoundException ex)
        {
            throw new RuntimeException(new BlogOperationRpcException(ex));
        }         
        
        BriteriaXmlRpcTransportFactory transportFactory =  
                new BriteriaXmlRpcTransportFactory(serverUrl);
        // These credentials go into HTTP Basic Authentication on the transport. They are separate
        // from any username and password passed as method arguments.
        transportFactory.setBasicAuthentication(username, password);
        
        xmlrpc = new XmlRpcClient(serverUrl, transportFactory);
        xmlrpc.setTimeZone(TimeZone.getTimeZone("UTC"));
    } 
    
    /**
     * Executes an XML-RPC method and automatically checks the return value for
     * a possible error. An exception will be thrown if an error occurred.
     *  
     * 
     * @param method
     * @param params
     * @param expectedResultClass
     * @return the method's result, of exactly the expected class
     * @throws BlogOperationException
     */
    protected Object execute(String method, Vector params, 
            Class expectedResultClass) throws BlogOperationException
    {
        Object result = null;
        
        Logger.debug("Calling method " + method);
        
        try
        {                
            // A fault may come back as a returned XmlRpcException instead of being thrown. Both
            // paths end in the catch below.
            result = xmlrpc.execute(method, params);
            
            // Rejecting null lets every caller cast the result without a check.
            if (null == result)
            {
                Logger.error("Method returned null result");
                throw new BlogOperationException("Method returned null result");
            }
            else if (result.getClass().equals(XmlRpcException.class))
            {
                Logger.error("Method failed.", (Throwable)result);
                // Rethrown here so the catch below wraps it the same way as a thrown fault.
                throw (XmlRpcException)result;
            }
            
            // ensure that the returned output is what we expected
            else if (!result.getClass().equals(expectedResultClass))
            {
                // The class must match exactly, so a subclass of the expected class is rejected
                // too.
                throw new BlogOperationException("Unexpected result type. " +
                        "Expected " + expectedResultClass.toString() + " but " +
                        "got " + result.getClass().toString());
            }
            else
            {
                return(result);
            }
        }
        catch(XmlRpcException xre)
        {
            String errorMessage = null;
            
            if (null != xre.getCause())
            {
                // The message becomes "message: cause message" when there is a cause.
                errorMessage = xre.getMessage() + ": " +
                     xre.getCause().getMessage();
            }
            else
            {
                errorMessage = xre.getMessage();
            }
            
            Logger.error("Error calling method", xre);
            throw new BlogOperationException(errorMessage, xre);
        }
        catch(IOException ex) 
        {
            Logger.error("Error calling method", ex);
            // Wrapped so callers only ever handle BlogOperationException.
            throw new BlogOperationException(ex.getMessage(), ex);
        }        
    }
    
}

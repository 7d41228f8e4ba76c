package com.briteria.publishing.xmlrpc;

/** The XML-RPC layer itself failed (no parser driver, for example). */
public class BlogOperationRpcException extends BlogOperationException {

	public BlogOperationRpcException(Throwable cause) {
		super(cause.getMessage(), cause);
	}

}

package com.briteria.publishing.xmlrpc;

/** The server doesn't accept the format of what was sent. */
public class BlogOperationFormatNotSupportedException extends BlogOperationException {

	public BlogOperationFormatNotSupportedException() {}

}

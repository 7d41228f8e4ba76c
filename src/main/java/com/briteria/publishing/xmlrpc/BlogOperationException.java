/*
 * Checked base of the publishing failures; subclasses mark unsupported operations, unsupported
 * formats and XML-RPC failures.
 */
package com.briteria.publishing.xmlrpc;

public class BlogOperationException extends Exception {

	public BlogOperationException() {}

	public BlogOperationException(String msg) {
		super(msg);
	}

	public BlogOperationException(String msg, Throwable cause) {
		super(msg, cause);
	}

}

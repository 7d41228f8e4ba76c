/*
 * Checked exception, with an optional message, declared by the blog API factory method.
 */
package com.briteria.publishing;

public class BlogPlatformNotSupportedException extends Exception{

	public BlogPlatformNotSupportedException(){}

	public BlogPlatformNotSupportedException(String msg){
		super(msg);
	}

}

package com.briteria.persistence;

/**
 * A failure of the local database; the cause is the Hibernate exception.
 */
public class BriteriaPersistenceException extends RuntimeException {

	public BriteriaPersistenceException(String message, Throwable cause) {
		super(message, cause);
	}

}

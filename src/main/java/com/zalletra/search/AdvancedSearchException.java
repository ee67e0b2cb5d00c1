/*
 * Unchecked exception thrown when a search attribute, sort attribute or range value cannot be
 * turned into a query clause.
 */
package com.zalletra.search;

@SuppressWarnings("serial")
public class AdvancedSearchException extends RuntimeException {

	public AdvancedSearchException() {
		super();
	}

	public AdvancedSearchException(String message) {
		super(message);
	}

	public AdvancedSearchException(String message, Throwable cause) {
		super(message, cause);
	}

	public AdvancedSearchException(Throwable cause) {
		super(cause);
	}

}

/*
 * Unchecked exception with only a message text, needing no throws clause.
 */
package com.galsarex.message.exception;

public class RateLimitException extends RuntimeException {
	public RateLimitException(String msg) {
		super(msg);
	}
}

/*
 * Unchecked exception holding just a message, so callers needn't declare it.
 */
package com.galsarex.message.exception;

public class InvocationException extends RuntimeException {
  public InvocationException(String msg) {
    super(msg);
  }
}

/*
 * Unchecked exception that carries only a message.
 */
package com.galsarex.message.exception;

public class AttachmentNotFoundException extends RuntimeException {
    public AttachmentNotFoundException(String msg) {
        super(msg);
    }
}

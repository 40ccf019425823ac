/*
 * Unchecked business exception that carries an int code alongside its message, so it can be thrown
 * without a throws clause and mapped by its code.
 */
package com.galsarex.message.exception;

/**
 * 消息中心业务异常
 *
 */
public class MessageCenterException extends RuntimeException {

    private final int code;

    public MessageCenterException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}

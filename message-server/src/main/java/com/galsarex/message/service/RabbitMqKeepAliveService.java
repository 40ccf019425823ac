package com.galsarex.message.service;

/**
 * Single publish operation with no arguments or result returned to callers.
 */
public interface RabbitMqKeepAliveService {

    /**
     * Publish mode message
     */
    void publishMessage();

}

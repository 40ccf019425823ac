/*
 * Holds the message service's base package name as a constant.
 */
package com.galsarex.message.config;

public final class ApplicationConstants {

    public static final String BASE_PACKAGE = "com.galsarex.message";
}

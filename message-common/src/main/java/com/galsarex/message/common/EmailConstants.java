/*
 * Holds the fixed text placed before a verification code.
 */
package com.galsarex.message.common;

/**
 * 邮件常量定义
 *
 */
public class EmailConstants {

    public static final String CODE_PREFIX = "您的验证码是：";

}

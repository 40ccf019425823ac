/*
 * Shared string literals: a verification-code text prefix, plus "email" and "code".
 */
package com.galsarex.message.common;

public class EmailConstants {

    public static final String CODE_PREFIX = "您的验证码是：";

    public static final String EMAIL = "email";

    public static final String CODE = "code";

}

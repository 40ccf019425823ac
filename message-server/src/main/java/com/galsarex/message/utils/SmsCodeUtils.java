/*
 * Makes six-digit random codes and tells whether content is exactly such a code.
 */
package com.galsarex.message.utils;

import java.security.SecureRandom;

/**
 * 验证码工具
 */
public abstract class SmsCodeUtils {

    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * 生成6位数字验证码
     */
    public static String generate() {
        // nextInt gives 0 to 999999 and %06d pads it with zeros, so 42 becomes "000042".
        return String.format("%06d", RANDOM.nextInt(1000000));
    }

    /**
     * 发送记录的内容是否为验证码
     */
    public static boolean isCode(String content) {
        // matches needs the whole string to be six digits, so "1234567" is false.
        return content != null && content.matches("\\d{6}");
    }
}

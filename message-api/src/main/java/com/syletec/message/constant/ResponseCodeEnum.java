/*
 * Pairs an integer code with a message for API responses; the DefaultResponse constructor copies
 * both into its body.
 */
package com.syletec.message.constant;

/**
 * 响应码
 */
public enum ResponseCodeEnum {

    /**
     * Success is 1 and a parameter error is 0, so a code of zero does not mean success.
     */
    SUCCESS(1, "成功"),

    PARAM_ERROR(0, "参数错误");

    private final int code;

    private final String message;

    ResponseCodeEnum(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}

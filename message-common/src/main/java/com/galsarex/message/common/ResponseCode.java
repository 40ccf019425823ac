package com.galsarex.message.common;

/**
 * 返回码
 *
 */
public class ResponseCode {

    /**
     * 失败
     */
    public static final BaseStatus FAIL = new BaseStatus(0, "失败");

    /**
     * 成功
     */
    public static final BaseStatus SUCCESS = new BaseStatus(1, "成功");
}

package com.galsarex.message.common;

/**
 * 短信发送状态定义
 *
 */
public class SmsSendStatus {

    /**
     * 创建
     */
    public static final int CREATED = 1;

    /**
     * 发送成功
     */
    public static final int SEND_SUCCESS = 2;

    /**
     * 发送失败
     */
    public static final int SEND_FAIL = 3;

    /**
     * 接收成功
     */
    public static final int RECEIVE_SUCCESS = 4;

    /**
     * 接收失败
     */
    public static final int RECEIVE_FAIL = 5;

}

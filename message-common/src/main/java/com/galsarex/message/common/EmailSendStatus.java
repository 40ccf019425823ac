package com.galsarex.message.common;

/**
 * 邮件发送状态定义
 *
 */
public class EmailSendStatus {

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
}

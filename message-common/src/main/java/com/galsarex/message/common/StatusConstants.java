package com.galsarex.message.common;

/**
 * 状态常量定义
 *
 */
public class StatusConstants {

    /**
     * 启用
     */
    public static final int ENABLED = 1;

    /**
     * 禁用
     */
    public static final int DISABLED = 2;
}

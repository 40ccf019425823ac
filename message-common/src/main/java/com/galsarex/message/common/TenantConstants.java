package com.galsarex.message.common;

/**
 * 租户常量定义
 *
 */
public class TenantConstants {

    /**
     * 全局
     */
    public static final String GLOBAL = "global";

}

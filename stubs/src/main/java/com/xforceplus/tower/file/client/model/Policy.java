package com.xforceplus.tower.file.client.model;

/**
 * 替身（stand-in）：tower 文件服务的访问策略。
 */
public enum Policy {
    PUBLIC_POLICY,
    PRIVATE_POLICY
}

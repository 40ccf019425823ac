/*
 * Serializable payload for one SMS verification code on the queue. It is keyed by the msgId
 * returned to the caller and carries the mobile number, template, expiry and signature name.
 */
package com.galsarex.message.dto;

import java.io.Serializable;

import lombok.Data;

/**
 * 短信验证码发送内容(在队列中传递)
 */
@Data
public class SmsCodeEntity implements Serializable {

    private String msgId;

    private Long appId;

    private Long tenantId;

    private String outId;

    private String mobile;

    private String templateCode;

    private Integer expireTime;

    private String extno;

    private String signName;
}

/*
 * Pairs a mailbox with its code; unlike the queue payloads, this class is not Serializable.
 */
package com.galsarex.message.dto;

import lombok.Data;

/**
 * 缓存的邮件验证码
 */
@Data
public class EmailCodeVO {

    private String email;

    private String code;
}

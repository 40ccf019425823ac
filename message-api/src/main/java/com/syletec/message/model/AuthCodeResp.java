/*
 * Extends BaseStatus with the msgId that a later validation request must echo, and its equality
 * also compares the inherited code and desc.
 */
package com.syletec.message.model;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 验证码发送返回
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class AuthCodeResp extends BaseStatus {

    private String msgId;
}

/*
 * Adds a check flag, false unless set, to BaseStatus.
 */
package com.galsarex.message.dto;

import com.galsarex.message.common.BaseStatus;

import lombok.Data;

/**
 * 短信验证码验证返回
 */
@Data
public class SmsValidateResp extends BaseStatus {
    private boolean check;
}

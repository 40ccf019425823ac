/*
 * Adds a boolean check to BaseStatus; the email validate endpoint returns this type as well.
 */
package com.syletec.message.model;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 验证码校验返回
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class SmsValidateResp extends BaseStatus {

    private boolean check;
}

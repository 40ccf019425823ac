/*
 * Carries a numeric code and a description as the basic reply shape, which AuthCodeResp and
 * SmsValidateResp extend.
 */
package com.syletec.message.model;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 返回状态
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class BaseStatus implements Serializable {

    private int code;

    private String desc;
}

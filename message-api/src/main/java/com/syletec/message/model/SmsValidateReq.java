/*
 * Holds the msgId returned when the SMS code was sent, the mobile number it went to and the code
 * entered, as posted to the SMS validate endpoint.
 */
package com.syletec.message.model;

import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;

import lombok.Data;

/**
 * 短信验证码校验请求
 */
@Data
public class SmsValidateReq implements Serializable {

    @ApiModelProperty(value = "消息ID(发送验证码时返回)")
    private String msgId;

    @ApiModelProperty(value = "手机号", example = "13000000000")
    private String mobile;

    @ApiModelProperty(value = "验证码", example = "123456")
    private String code;
}

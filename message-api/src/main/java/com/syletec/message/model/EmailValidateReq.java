/*
 * Holds the three values email code validation needs: the msgId returned when the code was sent,
 * the mailbox it was sent to and the code the user entered.
 */
package com.syletec.message.model;

import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;

import lombok.Data;

/**
 * 邮件验证码校验请求
 */
@Data
public class EmailValidateReq implements Serializable {

    @ApiModelProperty(value = "消息ID(发送验证码时返回)")
    private String msgId;

    @ApiModelProperty(value = "邮箱账号", example = "someone@mail.example")
    private String email;

    @ApiModelProperty(value = "验证码", example = "123456")
    private String code;
}

/*
 * Names one receiver. receiverType, limited to the AddressType constants, decides whether receiver
 * holds a mailbox address or a user ID.
 */
package com.syletec.message.model;

import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;

import lombok.Data;

/**
 * 收件人
 */
@Data
public class ReceiveObj implements Serializable {

    @ApiModelProperty(value = "收件人类型", allowableValues = "email,user")
    private AddressType receiverType;

    @ApiModelProperty(value = "邮箱地址或用户ID")
    private String receiver;
}

/*
 * Holds a non-verification SMS send request and the broker names it travels under. No field
 * carries a validation constraint.
 */
package com.galsarex.message.dto;

import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;

import lombok.Data;

/**
 * 短信非验证码信息发送
 */
@Data
public class SmsMessageReq implements Serializable {
    /**
     * 交换器名称
     */
    public static final String EXCHANGE_NAME = "sms-message-exchange";

    /**
     * 队列名称
     */
    public static final String QUEUE_NAME = "sms-message-queue";

    /**
     * 路由key
     */
    public static final String ROUTING_KEY = "sms.message.*";

    @ApiModelProperty(value = "租户ID", dataType ="Long" , name = "tenantId", example = "11112222")
    private Long tenantId;

    @ApiModelProperty(value = "用户账号", dataType ="String" , name = "account", example = "13000000000")
    private String mobile;

    @ApiModelProperty(value = "模板code", dataType ="String" , name = "templateCode", example = "123456")
    private String templateCode;

    /**
     * The template parameters stay an unparsed string.
     */
    @ApiModelProperty(value = "模板参数json", dataType ="String" , name = "templateParamJson", example = "json")
    private String templateParamJson;

    @ApiModelProperty(value = "扩展参数", dataType ="String" , name = "extno", example = "extno")
    private String extno;
}

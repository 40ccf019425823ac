/*
 * Serializable request for an email verification code, carrying tenant, address, template, expiry
 * and optional message ID. The exchange, queue and routing-key constants give producers and
 * consumers shared names for it. Lombok @Data generates accessors, equals, hashCode and toString.
 */
package com.syletec.message.model;

import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;

import javax.validation.constraints.Email;
import javax.validation.constraints.Max;
import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;

import lombok.Data;

/**
 * 邮件验证码
 */
@Data
public class EmailAuthCodeReq implements Serializable {
    // 定义交换机，队列名称，Routing Key
    public static final String EXCHANGE_NAME = "email-auth-code-exchange";
    public static final String QUEUE_NAME = "email-auth-code-queue";
    /**
     * The trailing * is an AMQP topic wildcard for exactly one word, so email.auth.code.x matches
     * but email.auth.code alone does not.
     */
    public static final String ROUTING_KEY = "email.auth.code.*";

    @ApiModelProperty(value = "租户ID", dataType = "Long", name = "tenantId", example = "11112222")
    @NotNull(message = "租户ID不能为空。")
    private Long tenantId;

    @ApiModelProperty(value = "邮箱账号", dataType = "String", name = "email", example = "someone@mail.example")
    @NotNull(message = "邮箱账号不能为空。")
    @Email(message = "邮箱账号格式有误。")
    private String email;

    @ApiModelProperty(value = "模板code", dataType = "String", name = "templateCode", example = "")
    private String templateCode;

    @ApiModelProperty(value = "过期时间(分)，传值范围是1-30", dataType = "Integer", name = "expireTime", example = "3")
    @Min(value = 1, message = "过期时间范围1-30。")
    @Max(value = 30, message = "过期时间范围1-30。")
    private Integer expireTime;

    @ApiModelProperty(value = "扩展参数", dataType = "String", name = "extno", example = "extno")
    private String extno;

    /**
     * Optional, with no constraint, like the other unannotated fields below.
     */
    @ApiModelProperty(value = "产品线Id", dataType = "Long", name = "appId")
    private Long appId;

    @ApiModelProperty(value = "主题", dataType = "String", name = "subject")
    private String subject;

    @ApiModelProperty(value = "消息ID(为空时自动生成)", dataType = "String", name = "msgId")
    private String msgId;
}

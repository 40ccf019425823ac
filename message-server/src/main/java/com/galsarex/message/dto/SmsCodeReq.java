/*
 * Holds a request for an SMS verification code, along with the exchange, queue and routing-key
 * names under which such requests travel through the message broker. Only tenantId and mobile
 * carry constraints, and both are checked for null alone.
 */
package com.galsarex.message.dto;

import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;

import javax.validation.constraints.NotNull;

import lombok.Data;

/**
 * 短信验证码
 */
@Data
public class SmsCodeReq implements Serializable {
    /**
     * 交换器名称
     */
    public static final String EXCHANGE_NAME = "sms-auth-code-exchange";

    /**
     * 队列名称
     */
    public static final String QUEUE_NAME = "sms-auth-code-queue";

    /**
     * 路由key
     */
    public static final String ROUTING_KEY = "sms.auth.code.*";

    @ApiModelProperty(value = "租户ID", dataType ="Long" , name = "tenantId", example = "11112222")
    @NotNull(message = "租户ID不能为空。")
    private Long tenantId;

    /**
     * Only null is rejected, so an empty or malformed number still passes validation.
     */
    @ApiModelProperty(value = "用户账号", dataType ="String" , name = "account", example = "13000000000")
    @NotNull(message = "手机号码不能为空。")
    private String mobile;

    @ApiModelProperty(value = "模板code", dataType ="String" , name = "templateCode", example = "123456")
    private String templateCode;

    /**
     * No bounds are enforced here, unlike the email request.
     */
    @ApiModelProperty(value = "过期时间(分)，传值范围是1-30", dataType ="Integer" , name = "expireTime", example = "3")
    private Integer expireTime;

    @ApiModelProperty(value = "扩展参数", dataType ="String" , name = "extno", example = "extno")
    private String extno;
}

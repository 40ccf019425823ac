/*
 * Serializable request for an SMS verification code to a single mobile number, carrying template,
 * expiry, signature, external tracking ID and optional message ID. The constants name the
 * exchange, queue and routing key shared with its consumers. Only tenantId and mobile are checked
 * with @NotNull.
 */
package com.syletec.message.model;

import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;

import javax.validation.constraints.NotNull;

import lombok.Data;

@Data
public class SmsCodeReq implements Serializable {
    // 定义交换机，队列名称，Routing Key
    public static final String EXCHANGE_NAME = "sms-auth-code-exchange";
    public static final String QUEUE_NAME = "sms-auth-code-queue";
    /**
     * Under AMQP topic matching, sms.auth.code.x matches this pattern, while sms.auth.code and
     * sms.auth.code.x.y do not.
     */
    public static final String ROUTING_KEY = "sms.auth.code.*";

    @ApiModelProperty(value = "应用ID", required = false, example = "20")
    private Long appId;

    @ApiModelProperty(value = "租户ID", required = false, name = "tenantId", example = "11112222")
    @NotNull(message = "租户ID不能为空。")
    private Long tenantId;

    /**
     * Only null is rejected here, and the description allows just one number per request.
     */
    @ApiModelProperty(value = "接收者手机号(只支持一个手机号)", name = "account", example = "13000000000")
    @NotNull(message = "手机号码不能为空。")
    private String mobile;

    @ApiModelProperty(value = "模板code", name = "templateCode", example = "123456")
    private String templateCode;

    @ApiModelProperty(value = "过期时间(分)，传值范围是1-30", name = "expireTime", example = "3")
    private Integer expireTime;

    @ApiModelProperty(value = "扩展参数", name = "extno", example = "extno")
    private String extno;

    @ApiModelProperty(value = "签名", name = "signName", example = "示例平台")
    private String signName;

    /**
     * This is the key that findSmsSendRecord in SmsManagementApi looks up through
     * /sms-record/{outId}.
     */
    @ApiModelProperty(value = "外部系统ID，外部系统可以根据该ID进行跟踪记录", required = false, example = "MB672323342232")
    private String outId;

    @ApiModelProperty(value = "消息ID(为空时自动生成)", required = false)
    private String msgId;
}

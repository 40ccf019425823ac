/*
 * Describes an SMS template for API clients: owning app and tenant, a provider-side code, name,
 * type, content with ${} placeholders, a remark, a signature and flags for availability and
 * approval.
 */
package com.syletec.message.model;

import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;

import lombok.Data;

/**
 * 短信模版
 */
@Data
public class SmsTemplateDTO implements Serializable {

    @ApiModelProperty(value = "ID")
    private Long id;

    @ApiModelProperty(value = "应用ID", example = "0")
    private Long appId;

    @ApiModelProperty(value = "租户ID", example = "0")
    private Long tenantId;

    @ApiModelProperty(value = "内部模版代码(由示例平台创建)", example = "PYT_4122268888")
    private String code;

    @ApiModelProperty(value = "模版名称", example = "登录验证码")
    private String name;

    /**
     * type is a String even though the documented values are 0, 1 and 2, so comparisons must use
     * the string forms.
     */
    @ApiModelProperty(value = "模版类型(0:验证码,1:通知,2:推广)", example = "0")
    private String type;

    @ApiModelProperty(value = "模版内容", example = "您的验证码为${code}")
    private String content;

    @ApiModelProperty(value = "模版备注")
    private String remark;

    @ApiModelProperty(value = "短信签名", example = "示例平台")
    private String signature;

    /**
     * enabled and audited are Boolean objects that can be null, and unboxing a null one throws
     * NullPointerException.
     */
    @ApiModelProperty(value = "是否可用")
    private Boolean enabled;

    @ApiModelProperty(value = "是否审核成功")
    private Boolean audited;
}

package com.galsarex.message.entity;

import com.galsarex.message.entity.base.AbstractBaseAuditableDomain;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.validation.constraints.NotEmpty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 * 短信模版审核表
 */
@Data
@EqualsAndHashCode(callSuper = false)
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Entity
@ApiModel
public class SmsTemplateAudit extends AbstractBaseAuditableDomain implements Serializable {

    /**
     * 第三方短信未创建
     *
     * 短信运营商交互状态码
     */
    public static final String STATUS_CREATE_FAILED = "create_failed";

    /**
     * 审核中
     */
    public static final String STATUS_AUDITING = "auditing";

    /**
     * 审核通过
     */
    public static final String STATUS_AUDITED = "audited";

    /**
     * 审核失败
     */
    public static final String STATUS_AUDIT_FAILED = "audit_failed";




    /**
     * 内部模板代码
     */
    @ApiModelProperty(value = "内部模版代码(由示例平台创建)", required = true, example = "PYT_4122268888")
    private String code;

    /**
     * 外部模版代码(由短信运营商创建)
     */
    @ApiModelProperty(value = "外部模版代码(由短信运营商创建)", required = false, example = "SMS_1675288888")
    private String externalCode;

    /**
     * 短信提供商
     */
    @ApiModelProperty(value = "短信供应商", required = true, example = "aliyun",
            allowableValues = "aliyun,wwtl")
    @NotEmpty(message = "短信供应商不能为空")
    private String supplier;

    /**
     * 状态
     */
    @ApiModelProperty(value = "状态", required = false, allowableValues = "persisted,create_failed,auditing,audited,audit_failed",
            example = "created")
    private String status;

    /**
     * 审核结果状态码
     */
    @ApiModelProperty(value = "审核结果状态码", required = false, example = "OK")
    private String auditResult;

    /**
     * 审核结果原因
     */
    @ApiModelProperty(value = "审核结果原因", required = false, example = "非验证码类型短信，请选择短信通知类型为推广短信")
    private String auditReason;
}

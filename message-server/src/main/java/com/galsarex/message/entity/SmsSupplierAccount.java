/*
 * JPA entity for one set of SMS supplier credentials, scoped by app and tenant, where a value of 0
 * widens the scope. It extends AbstractBaseAuditableDomain, and equality ignores the inherited
 * fields.
 */
package com.galsarex.message.entity;

import com.galsarex.message.entity.base.AbstractBaseAuditableDomain;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.validation.constraints.NotEmpty;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 短信供应商账号
 */
@Data
@EqualsAndHashCode(callSuper = false)
@Entity
@ApiModel
public class SmsSupplierAccount extends AbstractBaseAuditableDomain implements Serializable {

    @ApiModelProperty(value = "应用ID(0表示所有应用)", example = "0")
    private Long appId;

    @ApiModelProperty(value = "租户ID(0表示应用下所有租户)", example = "0")
    private Long tenantId;

    /**
     * supplier, account and password must be non-empty whenever bean validation runs on this
     * entity; the other fields may be null.
     */
    @ApiModelProperty(value = "短信供应商", required = true, example = "aliyun", allowableValues = "aliyun,wwtl")
    @NotEmpty(message = "短信供应商不能为空")
    private String supplier;

    @ApiModelProperty(value = "账号(阿里云为AccessKeyId，微网通联为AccountId)", required = true)
    @NotEmpty(message = "账号不能为空")
    private String account;

    @ApiModelProperty(value = "密码(阿里云为AccessKeySecret，微网通联为密码)，保存时加密", required = true)
    @NotEmpty(message = "密码不能为空")
    private String password;

    /**
     * smsVersion and productId each apply to one supplier only, so either may be empty depending
     * on the supplier.
     */
    @ApiModelProperty(value = "接口版本(阿里云)", example = "2017-05-25")
    private String smsVersion;

    @ApiModelProperty(value = "产品ID(微网通联)")
    private String productId;

    /**
     * enabled is a Boolean object, so an unset value is null rather than false.
     */
    @ApiModelProperty(value = "是否可用")
    private Boolean enabled;
}

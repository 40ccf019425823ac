package com.galsarex.message.entity;

import com.galsarex.message.entity.base.AbstractBaseAuditableDomain;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;

import javax.persistence.Entity;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 * 总短信后台创建短信签名对应实体
 */
@Data
@EqualsAndHashCode(callSuper = false)
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Entity
@ApiModel
public class SmsSignature extends AbstractBaseAuditableDomain implements Serializable {

    /**
     * 短信签名
     */
    @ApiModelProperty(value = "短信签名(由短信运营商创建)", required = true, example = "示例平台")
    private String signature;

    /**
     * 备注
     */
    @ApiModelProperty(value = "模版备注", required = false, example = "示例商户会员消费通知2019-01-01添加")
    private String remark;

    /**
     * 是否可用
     */
    @ApiModelProperty(value = "是否可用", required = false)
    private Boolean enabled;
}

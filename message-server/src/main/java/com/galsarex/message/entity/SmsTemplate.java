/*
 * JPA entity for one SMS template of an app and tenant, holding its code, content, signature and
 * enabled and audited flags, with conversion to and from SmsTemplateDTO by copying same-named
 * properties.
 */
package com.galsarex.message.entity;

import com.galsarex.message.entity.base.AbstractBaseAuditableDomain;
import com.syletec.message.model.SmsTemplateDTO;

import java.io.Serializable;

import javax.persistence.Entity;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.springframework.beans.BeanUtils;

/**
 * 短信模版
 */
@Data
@EqualsAndHashCode(callSuper = false)
@Entity
public class SmsTemplate extends AbstractBaseAuditableDomain implements Serializable {

    /**
     * callSuper = false means equals and hashCode compare only these fields, leaving out the
     * inherited id and timestamps.
     */
    private Long appId;

    private Long tenantId;

    /**
     * 内部模版代码
     */
    private String code;

    private String name;

    /**
     * 模版类型
     */
    private String type;

    private String content;

    private String remark;

    /**
     * 短信签名
     */
    private String signature;

    private Boolean enabled;

    /**
     * 是否在所有供应商审核成功
     */
    private Boolean audited;

    public SmsTemplateDTO toDTO() {
        SmsTemplateDTO dto = new SmsTemplateDTO();
        // Spring's BeanUtils copies every same-named property, nulls included, unlike the
        // null-skipping BeanUtils in utils.
        BeanUtils.copyProperties(this, dto);
        return dto;
    }

    public static SmsTemplate of(SmsTemplateDTO dto) {
        SmsTemplate domain = new SmsTemplate();
        BeanUtils.copyProperties(dto, domain);
        return domain;
    }
}

/*
 * JPA entity for a stored email template, with a database-generated id and a toDTO method that
 * turns it into the API model.
 */
package com.galsarex.message.entity;

import com.syletec.message.model.EmailTemplateDTO;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

import lombok.Data;

import org.springframework.beans.BeanUtils;

/**
 * 邮件模板
 */
@Data
@Entity
public class EmailTemplate implements Serializable {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Long appId;

    private String templateCode;

    private String templateName;

    private Integer templateType;

    /**
     * 模板内容（内容过长时存文件服务，见fileId）
     */
    private String templateContent;

    /**
     * 文件服务中的内容文件ID，0表示未使用文件服务
     */
    private Long fileId;

    private String subject;

    private String senderName;

    private Date createTime;

    private Date updateTime;

    /**
     * BeanUtils.copyProperties copies each property whose name and type match a writable one on
     * the DTO, so fileId and the request fields come across while createTime and updateTime are
     * dropped. Renaming a field here quietly stops it being copied.
     */
    public EmailTemplateDTO toDTO() {
        EmailTemplateDTO dto = new EmailTemplateDTO();
        BeanUtils.copyProperties(this, dto);
        return dto;
    }
}

/*
 * JPA entity for one outgoing email. It records the receivers, the content or the file that holds
 * it, the attachments as JSON, and a status with error text.
 */
package com.galsarex.message.entity;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

import lombok.Data;

/**
 * 邮件发送记录
 *
 */
@Data
@Entity
public class EmailSendRecord implements Serializable {

    /**
     * With IDENTITY generation, id stays null on a new object until the database insert assigns
     * it.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * 应用ID
     */
    private Long appId;

    /**
     * 租户ID
     */
    private Long tenantId;

    /**
     * 外部系统ID
     */
    private String outId;

    /**
     * 收件人地址（多地址使用逗号分隔）
     */
    private String email;

    /**
     * 邮件主题
     */
    private String subject;

    /**
     * 发件人名称
     */
    private String senderName;

    /**
     * 邮件内容（内容过长时存文件服务，见fileId）
     */
    private String content;

    /**
     * 文件服务中的内容文件ID，0表示未使用文件服务
     */
    private Long fileId;

    /**
     * 邮件附件(JSON)
     */
    private String emailAttachments;

    /**
     * 状态：1创建，2发送成功，3发送失败
     */
    private int status;

    /**
     * 错误信息
     */
    private String errMsg;

    /**
     * 备注
     */
    private String remark;

    /**
     * Neither timestamp carries a JPA annotation, so its value comes from the code that saves the
     * record or from the database.
     */
    private Date createTime;

    private Date updateTime;
}

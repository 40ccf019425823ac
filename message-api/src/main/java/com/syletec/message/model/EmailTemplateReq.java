/*
 * Carries the fields of an email template as sent to the save endpoint and, through the
 * EmailTemplateDTO subclass, as returned by queries.
 */
package com.syletec.message.model;

import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;

import lombok.Data;

/**
 * 邮件模板保存请求(id为空时新建，否则更新)
 */
@Data
public class EmailTemplateReq implements Serializable {

    @ApiModelProperty(value = "模板ID")
    private Long id;

    /**
     * Together with templateCode, this is the pair the template exists endpoint checks.
     */
    @ApiModelProperty(value = "产品线Id")
    private Long appId;

    @ApiModelProperty(value = "模板code")
    private String templateCode;

    @ApiModelProperty(value = "模板名称")
    private String templateName;

    @ApiModelProperty(value = "模板类型")
    private Integer templateType;

    @ApiModelProperty(value = "模板内容(参数写作${name})")
    private String templateContent;

    @ApiModelProperty(value = "邮件主题")
    private String subject;

    @ApiModelProperty(value = "发件人名称")
    private String senderName;
}

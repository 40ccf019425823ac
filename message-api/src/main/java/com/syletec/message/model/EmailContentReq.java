/*
 * Serializable payload for one email, built from either literal content or a template code with
 * parameters, plus attachments, sender name and recipients. The exchange, queue and routing-key
 * constants give its producers and consumers shared names. It carries no validation annotations,
 * so no field is checked as required when the object is bound.
 */
package com.syletec.message.model;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * 实体类，邮件内容
 */
@Data
@ApiModel
public class EmailContentReq implements Serializable {

    public static final String EXCHANGE_NAME = "email-content-exchange";
    public static final String QUEUE_NAME = "email-content-queue";
    /**
     * The single-word * wildcard means a key such as email.content.x matches this pattern, while
     * email.content alone does not.
     */
    public static final String ROUTING_KEY = "email.content.*";

    @ApiModelProperty(value = "邮件主题", dataType = "String", name = "subject", example = "示例平台验证码")
    private String subject; // 邮件主题

    /**
     * A single address field, held separately from the receiver list below.
     */
    @ApiModelProperty(value = "邮箱账号", dataType = "String", name = "email", example = "yours@sina.com")
    private String email; // 邮箱账号

    @ApiModelProperty(value = "邮件内容", dataType = "String", name = "content", example = "测试内容")
    private String content; // 邮件内容

    @ApiModelProperty(value = "附件列表", dataType = "List", name = "attachment")
    private List<EmailAttachment> attachments;  // 附件列表

    @ApiModelProperty(value = "模板code", dataType = "String", name = "templateCode")
    private String templateCode; // 模板code

    /**
     * Key-value pairs for the template named by templateCode, with both keys and values held as
     * strings.
     */
    @ApiModelProperty(value = "模板参数键值对", dataType = "map", name = "props")
    private Map<String, String> props; // 模板参数键值对

    @ApiModelProperty(value = "发件人名称", dataType = "String", name = "senderName")
    private String senderName; // 发件人名称

    @ApiModelProperty(value = "产品线Id", dataType = "Long", name = "appId")
    private Long appId;

    @ApiModelProperty(value = "租户id", dataType = "Long", name = "tenantId")
    private Long tenantId;

    /**
     * Recipient entries of type ReceiveObj. Per the description, entries whose receiver type is
     * user are resolved to real addresses through the user centre.
     */
    @ApiModelProperty(value = "地址列表(当receiverType为user时，根据userId到用户中心查询真实邮箱)", dataType = "String", name = "addressList")
    private List<ReceiveObj> receiverList;
}

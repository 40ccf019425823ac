/*
 * Serializable queue payload for one email send. It holds either literal content or a templateCode
 * with props to fill it, plus the receivers, attachments and sender name.
 */
package com.galsarex.message.dto;

import com.syletec.message.model.EmailAttachment;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * 邮件发送内容(在队列中传递)
 */
@Data
public class EmailContentDto implements Serializable {

    /**
     * 重发时的邮件记录ID
     */
    private Long id;

    private Long appId;

    private Long tenantId;

    private String outId;

    private String subject;

    /**
     * A single email string and an emailList both exist as plain fields, and nothing here keeps
     * them in step.
     */
    private String email;

    /**
     * 收件人列表
     */
    private List<String> emailList;

    private String content;

    private List<EmailAttachment> attachments;

    private String templateCode;

    private Map<String, String> props;

    private String senderName;

    /**
     * 同步发送时的异步任务ID
     */
    private String asyncTaskId;
}

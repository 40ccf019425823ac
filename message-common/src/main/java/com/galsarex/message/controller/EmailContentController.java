/*
 * Handles sending free-form emails, resending a stored email by id, and paging through send
 * records. send checks content and attachments, probes each attachment URL over HTTP for its size,
 * then publishes the request to the email content exchange; its SUCCESS means only that the
 * message was queued. resend loads a record through EmailSendRecordService, checks its tenant, and
 * queues a new request built from its content and address.
 */
package com.galsarex.message.controller;

import com.galsarex.message.common.ResponseCode;
import com.galsarex.message.common.TenantConstants;
import com.galsarex.message.entity.EmailSendRecord;
import com.galsarex.message.exception.MessageCenterException;
import com.galsarex.message.rabbitmq.MessageSendService;
import com.galsarex.message.service.EmailSendRecordService;
import com.galsarex.message.utils.FilePathUtils;
import com.galsarex.message.utils.JsonUtils;
import com.syletec.message.api.EmailContentApi;
import com.syletec.message.constant.ResponseCodeEnum;
import com.syletec.message.model.BaseStatus;
import com.syletec.message.model.DefaultResponse;
import com.syletec.message.model.EmailAttachment;
import com.syletec.message.model.EmailContentReq;

import io.micrometer.core.instrument.util.StringUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Optional;

import javax.annotation.Resource;
import javax.validation.Valid;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Page;
import org.springframework.util.CollectionUtils;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 邮箱内容发送
 *
 */
@RestController
public class EmailContentController implements EmailContentApi {

    private static final Logger log = LoggerFactory.getLogger(EmailContentController.class);

    @Resource
    private EmailSendRecordService emailSendRecordService;

    @Resource
    private MessageSendService messageSendService;

    @Override
    public BaseStatus send(@PathVariable("tenantId") String tenantId, @Valid @RequestBody EmailContentReq emailContentReq
        , @RequestParam(value = "id", required = false) Long id) {
        log.info("enter EmailContentController.sendContent，send=={}", JsonUtils.obj2json(emailContentReq));

        BaseStatus result = new BaseStatus(ResponseCode.SUCCESS.getCode(), ResponseCode.SUCCESS.getDesc());
        // A non-null id switches to resend: the body's content and attachments are ignored and
        // none of the checks below run.
        if (id != null) {
            return resend(tenantId, id);
        }
        if (StringUtils.isBlank(emailContentReq.getContent())) {
            result = new BaseStatus(ResponseCode.FAIL.getCode(), ResponseCode.FAIL.getDesc());
            return result;
        }

        // More than five attachments is refused before any URL is opened, so six attachments cost
        // no network calls.
        if (!CollectionUtils.isEmpty(emailContentReq.getAttachments()) && emailContentReq.getAttachments().size() > 5) {
            return new BaseStatus(ResponseCode.FAIL.getCode(), "附件数量不能超过5个");
        }

        if (!CollectionUtils.isEmpty(emailContentReq.getAttachments())) {
            // Attachments are probed in list order and the first failure's message becomes the
            // reply; nothing is published then.
            for (EmailAttachment emailAttachment : emailContentReq.getAttachments()) {
                try {
                    checkEmailAttachment(emailAttachment);
                } catch (Exception e) {
                    return new BaseStatus(ResponseCode.FAIL.getCode(), e.getMessage());
                }
            }
        }

        messageSendService.send("email-content-exchange", "email.content.*", emailContentReq);

        return result;
    }

    /**
     * 校验附件大小，超过20M时抛出异常
     */
    private void checkEmailAttachment(EmailAttachment emailAttachment) {
        HttpURLConnection uc = null;
        try {
            URL url = new URL(emailAttachment.getFileUrl());
            // Only http and https pass; a file: or ftp: URL is rejected before any connection is
            // made.
            if (!"http".equalsIgnoreCase(url.getProtocol()) && !"https".equalsIgnoreCase(url.getProtocol())) {
                throw new RuntimeException("附件[" + emailAttachment.getFileUrl() + "]只支持http或https地址");
            }
            // Reading the content length opens the connection and fetches the headers, bounded by
            // the five second timeouts.
            uc = (HttpURLConnection) url.openConnection();
            uc.setConnectTimeout(5000);
            uc.setReadTimeout(5000);
            // 20971520 is 20 × 1024 × 1024 bytes. With no length header getContentLengthLong
            // returns -1, so the attachment passes.
            if (uc.getContentLengthLong() > 20971520) {
                String fileName = emailAttachment.getDisplayName();
                if (StringUtils.isBlank(emailAttachment.getDisplayName())) {
                    fileName = FilePathUtils.getFileName(emailAttachment.getFileUrl());
                }
                throw new RuntimeException("附件[" + fileName + "]大小超过20M限制");
            }
        } catch (IOException e) {
            log.error("checkURL error", e);
        } finally {
            // Disconnects whenever a connection object was created, whichever way the method
            // leaves.
            if (uc != null) {
                uc.disconnect();
            }
        }

    }

    @Override
    public DefaultResponse querySendResult(@PathVariable("tenantId") String tenantId,
                                           @RequestParam(name = "account", required = false) String email,
                                           @RequestParam(name = "id", required = false) Long id,
                                           @RequestParam(name = "page", required = true) Integer pageNum,
                                           @RequestParam(name = "size", required = true) Integer pageSize) {
        // Passes tenant, optional email and id, page and size through unchanged and wraps the page
        // in a SUCCESS response.
        Page<EmailSendRecord> result = emailSendRecordService.querySendResult(tenantId, email, id, pageNum, pageSize);
        return new DefaultResponse(ResponseCodeEnum.SUCCESS, result);
    }

    /**
     * 补发邮件
     */
    private BaseStatus resend(String tenantId, Long id) {
        log.info("resend mail.id={}", id);
        BaseStatus result = new BaseStatus();
        Optional<EmailSendRecord> sendRecordOptional = emailSendRecordService.queryOneRecord(id);
        // A tenantId of global (any case) or "0" may resend any record; any other tenant must
        // equal the record's tenant id as text. A missing record and a mismatch throw the same
        // not-found exception.
        EmailSendRecord emailSendRecord = sendRecordOptional
                .filter(record -> TenantConstants.GLOBAL.equalsIgnoreCase(tenantId) || "0".equals(tenantId) || tenantId.equals(String.valueOf(record.getTenantId())))
                .orElseThrow(() -> new MessageCenterException(ResponseCode.FAIL.getCode(), "没有找到ID:" + id + " 对应的已发送邮件"));
        //重新发送邮件
        EmailContentReq emailContentReq = new EmailContentReq();
        // Only content and address are copied, so attachments and other fields of the original are
        // not sent again.
        emailContentReq.setContent(emailSendRecord.getContent());
        emailContentReq.setEmail(emailSendRecord.getEmail());

        messageSendService.send("email-content-exchange", "email.content.*", emailContentReq);
        result.setCode(ResponseCode.SUCCESS.getCode());
        result.setDesc(ResponseCode.SUCCESS.getDesc());
        return result;
    }



}

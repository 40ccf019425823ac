/*
 * Serves lookups over stored email send records and the resending of one record. queryEmailById
 * and resend both fetch a record by id and hide it unless the caller's parsed tenant is 0 or
 * equals the record's tenant. When the record has a positive file id, both read the body through
 * ossUtils instead of using the stored content. resend rebuilds an EmailContentDto from the record
 * and dispatches it according to the queue name in QueueHolder, and reSend wraps it so that any
 * exception becomes a FAIL status.
 */
package com.galsarex.message.controller;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.galsarex.message.common.OssUtils;
import com.galsarex.message.common.ResponseCode;
import com.galsarex.message.common.TenantConstants;
import com.galsarex.message.dto.EmailContentDto;
import com.galsarex.message.entity.EmailSendRecord;
import com.galsarex.message.exception.AttachmentNotFoundException;
import com.galsarex.message.exception.MessageCenterException;
import com.galsarex.message.rabbitmq.RabbitMessageSendService;
import com.galsarex.message.service.AuthSmtpEmailService;
import com.galsarex.message.service.EmailSendRecordService;
import com.galsarex.message.service.MessageBusService;
import com.galsarex.message.utils.QueueHolder;
import com.galsarex.message.utils.UrlUtils;
import com.syletec.message.api.EmailManagementApi;
import com.syletec.message.constant.ResponseCodeEnum;
import com.syletec.message.model.BaseStatus;
import com.syletec.message.model.DefaultResponse;
import com.syletec.message.model.EmailAttachment;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import javax.annotation.Resource;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Slf4j
@RestController
public class EmailManagementController implements EmailManagementApi {
    @Resource
    private EmailSendRecordService emailSendRecordService;
    @Resource
    private RabbitMessageSendService rabbitMessageSendService;
    @Resource
    private AuthSmtpEmailService authSmtpEmailService;
    @Resource
    private MessageBusService messageBusService;

    @Autowired
    private OssUtils ossUtils;

    @Override
    public DefaultResponse querySendResult(@PathVariable("tenantId") String tenantId, @RequestParam(name = "account", required = false) String email,
                                           @RequestParam(name = "id", required = false) Long id,
                                           @RequestParam(name = "page", required = true) Integer pageNum,
                                           @RequestParam(name = "size", required = true) Integer pageSize)  {
        // Filtering by account and id, paging and tenant handling are all left to the service, and
        // the page is returned unchanged.
        Page<EmailSendRecord> result = emailSendRecordService.querySendResult(tenantId, email, id, pageNum, pageSize);
        return new DefaultResponse(ResponseCodeEnum.SUCCESS, result);
    }

    public DefaultResponse queryEmailById(String tenantId, Long id){
        log.info("resend mail.id={}", id);
        Long tenant = TenantConstants.parseTenantId(tenantId);
        Optional<EmailSendRecord> sendRecordOptional = emailSendRecordService.queryOneRecord(id)
                .filter(record -> tenant == 0 || tenant.equals(record.getTenantId()));
        if (!sendRecordOptional.isPresent()) {
            return new DefaultResponse(ResponseCodeEnum.PARAM_ERROR,"没有找到ID[" + id + "]对应的已发送邮件");
        }
        EmailSendRecord emailSendRecord = sendRecordOptional.get();
        // A positive file id means the body is read by tenant and file id and replaces the content
        // field in the returned record. A read failure becomes a MessageCenterException rather
        // than an error response.
        if (emailSendRecord.getFileId() > 0) {
            try {
                String content = ossUtils.queryDataFromOss(tenant, emailSendRecord.getFileId());
                emailSendRecord.setContent(content);
            } catch (IOException e) {
                log.error("", e);
                throw new MessageCenterException(ResponseCode.FAIL.getCode(), "读取邮件内容失败: " + e.getMessage());
            }
        }
        return new DefaultResponse(ResponseCodeEnum.SUCCESS, emailSendRecord);
    }


    public BaseStatus reSend(@PathVariable("tenantId") String tenantId, @RequestParam(value = "id", required = false) Long id) {
        try {
            // The tenant string is parsed inside the try, so a parse failure is also returned as a
            // FAIL status.
            return resend(TenantConstants.parseTenantId(tenantId), id);
        } catch (Exception e) {
            return new BaseStatus(ResponseCode.FAIL.getCode(), e.getMessage());
        }
    }

    private BaseStatus resend(Long tenantId, Long id){
        log.info("resend mail.id={}", id);
        BaseStatus result = new BaseStatus();
        Optional<EmailSendRecord> sendRecordOptional = emailSendRecordService.queryOneRecord(id)
                .filter(record -> tenantId == 0 || tenantId.equals(record.getTenantId()));
        if (!sendRecordOptional.isPresent()) {
            return new BaseStatus(ResponseCode.FAIL.getCode(),"没有找到ID[" + id + "]对应的已发送邮件");
        }
        EmailSendRecord emailSendRecord = sendRecordOptional.get();
        String content = emailSendRecord.getContent();
        if (emailSendRecord.getFileId() > 0) {
            try {
                content = ossUtils.queryDataFromOss(tenantId, emailSendRecord.getFileId());
            } catch (IOException e) {
                log.error("", e);
                throw new MessageCenterException(ResponseCode.FAIL.getCode(), "读取邮件内容失败: " + e.getMessage());
            }
        }
        EmailContentDto emailContentDto = new EmailContentDto();
        // Only id, content, recipients, subject, sender name and attachments are carried over; the
        // stored comma-joined recipient text "a,b" becomes a two-entry list.
        emailContentDto.setId(id);
        emailContentDto.setContent(content);
        //收件人列表
        emailContentDto.setEmailList(Arrays.asList(emailSendRecord.getEmail().split(",")));
        //邮件主题
        emailContentDto.setSubject(emailSendRecord.getSubject());
        //发件人
        emailContentDto.setSenderName(emailSendRecord.getSenderName());
        //附件校验
        if (StringUtils.isNotBlank(emailSendRecord.getEmailAttachments())) {
            // Attachments are stored as JSON text, and the anonymous TypeReference keeps the
            // generic element type so fastjson builds EmailAttachment objects.
            TypeReference<List<EmailAttachment>> listTypeRef = new TypeReference<List<EmailAttachment>>() {};
            List<EmailAttachment> emailAttachments = JSON.parseObject(emailSendRecord.getEmailAttachments(), listTypeRef);
            if (CollectionUtils.isNotEmpty(emailAttachments)) {
                // Every stored URL is checked again; one unreachable attachment aborts the resend,
                // and reSend turns the exception into a FAIL status.
                emailAttachments.forEach(att -> {
                    // validate url
                    if (!UrlUtils.validateUrl(att.getFileUrl())) {
                        throw new AttachmentNotFoundException("附件路径不合法或不存在或拒绝访问，请检查" + att.getFileUrl());
                    }
                });
                emailContentDto.setAttachments(emailAttachments);
            }
        }
        //如果发送主题为空,则使用默认主题
        if (org.apache.commons.lang3.StringUtils.isBlank(emailContentDto.getSubject())) {
            // A record saved with a blank subject is resent with the same default subject that new
            // sends receive.
            emailContentDto.setSubject("示例邮件");
        }
        // 按队列类型选择发送方式
        if("none".equals(QueueHolder.getQueueName())){
            // "none" sends directly through the SMTP service, and "mb" publishes through the
            // message bus with the "email-send" key. Any other name, null included, goes to the
            // RabbitMQ exchange with routing key "email.content.*".
            authSmtpEmailService.sendContent(emailContentDto);
        } else if("mb".equals(QueueHolder.getQueueName())) {
            messageBusService.send(emailContentDto, "email-send");
        } else {
            rabbitMessageSendService.send("email-content-exchange","email.content.*", emailContentDto);
        }
        // SUCCESS is set once the chosen sender call returns without throwing.
        result.setCode(ResponseCode.SUCCESS.getCode());
        result.setDesc(ResponseCode.SUCCESS.getDesc());
        return result;
    }
}

/*
 * Validates an email send request, turns it into an EmailContentDto and hands that DTO to
 * EmailSendContentService. send answers at once, while syncSend answers through a DeferredResult
 * that it first registers in an in-memory queue. getEmailContentDto runs every check in a fixed
 * order: template code or content present, content size, attachment count, URL and size, the extra
 * address, then template existence. It then resolves each receiver to plain addresses through
 * getEmailList and getEmailsByUserId. A failed check throws IllegalArgumentException from
 * Validate, and every DTO that is built gets a default subject when blank, a parsed tenant id and
 * one request-counter increment.
 */
package com.galsarex.message.controller;

import com.google.common.collect.Lists;
import com.galsarex.message.client.UserFeignClient;
import com.galsarex.message.common.ResponseCode;
import com.galsarex.message.common.TenantConstants;
import com.galsarex.message.dao.EmailTemplateDao;
import com.galsarex.message.dto.EmailContentDto;
import com.galsarex.message.service.EmailSendContentService;
import com.galsarex.message.task.polling.queue.InMemoryAsyncTaskQueue;
import com.galsarex.message.utils.BeanUtils;
import com.galsarex.message.utils.FilePathUtils;
import com.galsarex.message.utils.TraceIdUtils;
import com.galsarex.message.utils.UrlUtils;
import com.xforceplus.api.common.response.ResponseEntity;
import com.xforceplus.domain.user.UserDto;
import com.syletec.message.api.EmailContentApi;
import com.syletec.message.model.AddressType;
import com.syletec.message.model.BaseStatus;
import com.syletec.message.model.EmailAttachment;
import com.syletec.message.model.EmailContentReq;
import com.syletec.message.model.ReceiveObj;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.Metrics;

import java.io.IOException;
import java.net.URL;
import java.util.List;

import javax.annotation.Resource;
import javax.net.ssl.HttpsURLConnection;
import javax.validation.Valid;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.context.request.async.DeferredResult;

import org.apache.commons.lang3.StringUtils;

import sun.net.www.protocol.https.Handler;

@Slf4j
@RestController
public class EmailContentController implements EmailContentApi {

    @Resource
    private UserFeignClient userFeignClient;
    @Resource
    private EmailTemplateDao emailTemplateDao;

    @Resource
    private EmailSendContentService emailSendContentService;

    @Override
    public BaseStatus send(@PathVariable("tenantId") String tenantId, @Valid @RequestBody EmailContentReq emailContentReq) {
        //校验
        EmailContentDto emailContentDto = getEmailContentDto(tenantId, emailContentReq);
        // Only the service call is guarded, so a validation failure thrown by getEmailContentDto
        // above leaves the method as an exception instead of a FAIL status.
        try {
            emailSendContentService.send(emailContentDto);

        } catch (Exception e) {
            // The exception message becomes the status description returned to the caller.
            return new BaseStatus(ResponseCode.FAIL.getCode(), e.getMessage());
        }
        return new BaseStatus(ResponseCode.SUCCESS.getCode(), ResponseCode.SUCCESS.getDesc());
    }

    private EmailContentDto getEmailContentDto(String tenantId, EmailContentReq emailContentReq) {
        //邮件模版代码或者内容必填
        Validate.isTrue(StringUtils.isNotEmpty(emailContentReq.getTemplateCode()) || StringUtils.isNotEmpty(emailContentReq.getContent()), "邮件模版代码和邮件内容不能同时为空");
        if (StringUtils.isNotEmpty(emailContentReq.getContent())) {
            // The limit counts bytes in the platform default charset, so with UTF-8 a
            // 20,000-character Chinese body (3 bytes each, 60,000 bytes) is rejected.
            Validate.isTrue(emailContentReq.getContent().getBytes().length <= 50000, "模板内容超过5万字节");
        }
        //附件校验
        if (CollectionUtils.isNotEmpty(emailContentReq.getAttachments())) {
            Validate.isTrue(emailContentReq.getAttachments().size() <= 5, "附件数量不能超过5个");
            // Each attachment must pass both the URL check and the remote size probe, and the
            // first one that fails aborts the whole request.
            emailContentReq.getAttachments().forEach(att -> {
                // validate url
                Validate.isTrue(UrlUtils.validateUrl(att.getFileUrl()), "附件路径不合法或不存在或拒绝访问，请检查" + att.getFileUrl());
                //20M大小校验
                checkAttachmentSize(att);
            });
        }
        // 单独指定的邮箱加入收件人列表
        if (org.apache.commons.lang3.StringUtils.isNotBlank(emailContentReq.getEmail())) {
            Validate.isTrue(validateEmailFormat(emailContentReq.getEmail()), "邮箱[" + emailContentReq.getEmail() + "]格式不正确");
            // A missing or empty receiver list is replaced so the extra address can be appended,
            // and it is stored back on the request so the receiver loop below picks it up.
            if(CollectionUtils.isEmpty(emailContentReq.getReceiverList())) {
                emailContentReq.setReceiverList(Lists.newArrayList());
            }
            ReceiveObj addressObj = new ReceiveObj();
            addressObj.setReceiverType(AddressType.email);
            addressObj.setReceiver(emailContentReq.getEmail());
            emailContentReq.getReceiverList().add(addressObj);
        }
        //模版校验
        if (org.apache.commons.lang3.StringUtils.isNotEmpty(emailContentReq.getTemplateCode())) {
            Validate.isTrue(emailContentReq.getTemplateCode().length() <= 50, "模板代码长度不合法，已超过50个字符");
            // A null appId is looked up as 0, so the template must exist for app 0 in that case,
            // and the same 0 appears in the error text.
            long appId = emailContentReq.getAppId() == null ? 0 : emailContentReq.getAppId();
            boolean exists = emailTemplateDao.existsByAppIdAndTemplateCode(appId, emailContentReq.getTemplateCode());
            Validate.isTrue(exists, "未查询到对应模板templateCode: " + emailContentReq.getTemplateCode() + ", appId:" +
                    appId);
        }
        EmailContentDto emailContentDto = new EmailContentDto();
        // Copying happens only after all checks have passed, so a rejected request never yields a
        // DTO.
        BeanUtils.copyProperties(emailContentReq, emailContentDto);
        //如果发送主题为空,则使用默认主题
        if (org.apache.commons.lang3.StringUtils.isBlank(emailContentDto.getSubject())) {
            emailContentDto.setSubject("示例邮件");
        }
        //tenantId
        emailContentDto.setTenantId(TenantConstants.parseTenantId(tenantId));
        // Receivers are flattened in list order and duplicates are kept, so the same address given
        // in the receiver list and in the email field yields two entries.
        List<String> emailList = Lists.newArrayList();
        if (CollectionUtils.isNotEmpty(emailContentReq.getReceiverList())) {
            for (ReceiveObj addressObj : emailContentReq.getReceiverList()) {
                List<String> emails = getEmailList(addressObj);
                if (CollectionUtils.isNotEmpty(emails)) {
                    emailList.addAll(emails);
                }
            }
        }
        //邮件地址列表
        emailContentDto.setEmailList(emailList);

        // metric: email request total
        Counter requestCounter =
                Metrics.counter("tower.message.job.email.requestTotal", "tenantId", emailContentDto.getTenantId() + "", "appId", emailContentDto.getAppId() + "");
        // Tags are built by string concatenation, so a null appId is tagged as the text "null".
        // Both send and syncSend count here, once per request that passed validation.
        requestCounter.increment();
        return emailContentDto;
    }

    @Override
    public DeferredResult<BaseStatus> syncSend(String tenantId, EmailContentReq emailContentReq) {
        //异步队列30秒超时未响应
        DeferredResult<BaseStatus> deferredResult = new DeferredResult<>(30 * 1000L);
        // The timeout and error callbacks are attached before the result is queued, so a request
        // that nobody completes within 30 seconds still ends with a FAIL status.
        handleAsyncError(deferredResult);
        // register deferredResult into queue
        boolean hasCapacity = InMemoryAsyncTaskQueue.offer(TraceIdUtils.getTraceId(), "sendEmailContent", deferredResult);
        // A false offer means the queue refused the entry, so the request is answered immediately
        // and no validation or sending happens.
        if (!hasCapacity) {
            deferredResult.setResult(new BaseStatus(ResponseCode.FAIL.getCode(), "Server is busy!"));
            return deferredResult;
        }
        EmailContentDto emailContentDto = getEmailContentDto(tenantId, emailContentReq);
        // The trace id that served as the queue key is stored as asyncTaskId on the DTO, linking
        // the sent content to the waiting DeferredResult.
        String traceId = TraceIdUtils.getTraceId();
        emailContentDto.setAsyncTaskId(traceId);
        // Only a send failure completes the result here; on success the result is returned still
        // pending, with the timeout callback as the fallback.
        try {
            emailSendContentService.send(emailContentDto);
        } catch (Exception e) {
            deferredResult.setResult(new BaseStatus(ResponseCode.FAIL.getCode(), e.getMessage()));
        }
        return deferredResult;
    }

    private void handleAsyncError(DeferredResult<BaseStatus> deferredResult) {
        // Both callbacks produce a BaseStatus with the FAIL code as the error result, with a fixed
        // text on timeout and the throwable's message on error.
        deferredResult.onTimeout(() -> deferredResult.setErrorResult(new BaseStatus(ResponseCode.FAIL.getCode(), "Request timeout!")));
        deferredResult.onError(t -> {
            deferredResult.setErrorResult(new BaseStatus(ResponseCode.FAIL.getCode(), t.getMessage()));
        });
    }

    /**
     * An email receiver is format-checked and used as given, and a user receiver is looked up by
     * id. A receiver type matched by neither case returns an empty list, which the caller skips.
     */
    private List<String> getEmailList(ReceiveObj addressObj) {
        List<String> addressList = Lists.newArrayList();
        switch (addressObj.getReceiverType()) {
            case email: {
                Validate.isTrue(validateEmailFormat(addressObj.getReceiver()), "邮箱[" + addressObj.getReceiver() + "]格式不正确");
                addressList = Lists.newArrayList(addressObj.getReceiver());
                break;
            }
            case user: {
                addressList = getEmailsByUserId(addressObj.getReceiver());
                break;
            }

        }
        return addressList;
    }

    /**
     * A non-numeric id (NumberFormatException), a remote error, a response code other than "1", a
     * missing result or a blank address is each logged and rethrown as one
     * IllegalArgumentException with the same message.
     */
    private List<String> getEmailsByUserId(String userId) {
        try {
            ResponseEntity<UserDto> response = userFeignClient.info(Long.parseLong(userId), null, 0);
            if (!"1".equals(response.getCode()) || response.getResult() == null) {
                throw new IllegalArgumentException("用户id" + userId + "没有匹配的邮箱");
            }
            Validate.isTrue(StringUtils.isNotEmpty(response.getResult().getUserEmailAddr()), "用户id" + userId + "没有匹配的邮箱");
            return Lists.newArrayList(response.getResult().getUserEmailAddr());
        } catch (Exception ex) {
            log.error("Failed to get user info from user center", ex);
            throw new IllegalArgumentException("用户id" + userId + "没有匹配的邮箱");
        }
    }

    private void checkAttachmentSize(EmailAttachment emailAttachment) {
        HttpsURLConnection uc = null;
        try {
            URL url = new URL(null, emailAttachment.getFileUrl(), new Handler());
            uc = (HttpsURLConnection) url.openConnection();
            uc.setConnectTimeout(5000);
            uc.setReadTimeout(5000);
            // The limit is 20 * 1024 * 1024 = 20,971,520 bytes. getContentLengthLong returns -1
            // when no length is known, and that value passes the check.
            if (uc.getContentLengthLong() > 20 * 1024 * 1024) {
                String fileName = emailAttachment.getDisplayName();
                // Without a display name, the name shown in the error is derived from the URL.
                if (org.apache.commons.lang3.StringUtils.isBlank(emailAttachment.getDisplayName())) {
                    fileName = FilePathUtils.getFileName(emailAttachment.getFileUrl());
                }
                throw new IllegalArgumentException("附件[" + fileName + "]大小超过20M限制");
            }
        } catch (IOException e) {
            // An IOException is only logged, so an attachment whose size cannot be read does not
            // stop the request.
            log.error("checkURL error", e);
        } finally {
            // disconnect runs whether the check passed, threw IllegalArgumentException or hit an
            // IOException.
            if (uc != null) {
                uc.disconnect();
            }
        }
    }

    /**
     * The whole string must match: word characters, dots or hyphens, then @, then one or more
     * dot-terminated labels and a final label. A domain with no dot therefore fails, and a null
     * argument throws NullPointerException.
     */
    public static boolean validateEmailFormat(String email) {
        return email.matches("[\\w.\\-]+@([\\w\\-]+\\.)+[\\w\\-]+");
    }
}

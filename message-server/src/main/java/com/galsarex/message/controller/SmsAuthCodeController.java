/*
 * Handles requests to send an SMS authentication code and to validate a code a user entered.
 * Sending runs a fixed sequence: input checks, an optional template check, optional rate limiting
 * by mobile number and a request metric. It ends by handing a SmsCodeEntity to one of three
 * delivery paths chosen by QueueHolder's queue name. Validation passes the message id, mobile and
 * code to SmsAuthCodeCheckService and turns its text answer into a check flag.
 */
package com.galsarex.message.controller;

import com.alibaba.fastjson.JSON;
import com.galsarex.message.common.ResponseCode;
import com.galsarex.message.config.ApplicationProperties;
import com.galsarex.message.dao.SmsTemplateAuditDao;
import com.galsarex.message.dao.SmsTemplateDao;
import com.galsarex.message.dto.SmsCodeEntity;
import com.galsarex.message.entity.SmsSupplierAccount;
import com.galsarex.message.entity.SmsTemplate;
import com.galsarex.message.entity.SmsTemplateAudit;
import com.galsarex.message.rabbitmq.RabbitMessageSendService;
import com.galsarex.message.service.MessageBusService;
import com.galsarex.message.service.RedisRateLimitService;
import com.galsarex.message.service.SmsAuthCodeCheckService;
import com.galsarex.message.service.SmsAuthCodeService;
import com.galsarex.message.service.SmsSupplierAccountService;
import com.galsarex.message.utils.DisableLimitRateHolder;
import com.galsarex.message.utils.QueueHolder;
import com.galsarex.message.utils.id.IdGenerator;
import com.syletec.message.api.SmsAuthCodeApi;
import com.syletec.message.model.AuthCodeResp;
import com.syletec.message.model.SmsCodeReq;
import com.syletec.message.model.SmsValidateReq;
import com.syletec.message.model.SmsValidateResp;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.Metrics;

import javax.annotation.Resource;
import javax.validation.Valid;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * sms auth code
 **/
@RestController
public class SmsAuthCodeController implements SmsAuthCodeApi {

    private static final Logger log = LoggerFactory.getLogger(SmsAuthCodeController.class);

    @Resource
    private ApplicationProperties applicationProperties;

    @Resource
    private RabbitMessageSendService rabbitMessageSendService;
    @Resource
    private SmsAuthCodeCheckService smsAuthCodeCheckService;
    @Resource
    private SmsAuthCodeService smsAuthCodeService;
    @Resource
    private SmsTemplateDao smsTemplateDao;
    @Resource
    private SmsTemplateAuditDao smsTemplateAuditDao;
    @Resource
    private SmsSupplierAccountService smsSupplierAccountService;
    @Resource
    private MessageBusService messageBusService;
    @Resource
    private RedisRateLimitService redisRateLimitService;

    @Override
    public AuthCodeResp sendAuthCode(@PathVariable("tenantId") String tenantId,
            @Valid @RequestBody SmsCodeReq smsCodeReq) {
        final AuthCodeResp result = new AuthCodeResp();

        if (StringUtils.isBlank(smsCodeReq.getMobile())) {
            result.setCode(ResponseCode.FAIL.getCode());
            result.setDesc("手机号码不能为空");
            return result;
        }
        // The number is trimmed before the format check and stays trimmed in the request, so the
        // copied entity and the rate limiter see the trimmed value. The pattern accepts exactly
        // eleven digits starting with 1. A space-padded eleven-digit number therefore passes, but
        // a ten-digit one fails.
        smsCodeReq.setMobile(smsCodeReq.getMobile().trim());
        if (!smsCodeReq.getMobile().matches("1\\d{10}")) {
            result.setCode(ResponseCode.FAIL.getCode());
            result.setDesc("手机号码格式错误");
            return result;
        }
        // The tenant checked here comes from the request body, not the path variable. Zero is
        // accepted; only null or a negative value is rejected.
        if (smsCodeReq.getTenantId() == null || smsCodeReq.getTenantId() < 0) {
            result.setCode(ResponseCode.FAIL.getCode());
            result.setDesc("租户ID不能为空");
            return result;
        }

        // Template checks run only when enabled in configuration and a template code is supplied.
        // The audit record is looked up by the account's supplier, with the template code passed
        // as both code arguments. The template itself is then found by the audit record's code.
        if (applicationProperties.getSms().isCheckTemplate() && StringUtils.isNotEmpty(smsCodeReq.getTemplateCode())) {
            SmsSupplierAccount account = smsSupplierAccountService.getAccount(smsCodeReq.getAppId(),
                    smsCodeReq.getTenantId());
            SmsTemplateAudit templateAudit = smsTemplateAuditDao.find(account.getSupplier(),
                    smsCodeReq.getTemplateCode(), smsCodeReq.getTemplateCode());
            if (templateAudit == null) {
                result.setCode(ResponseCode.FAIL.getCode());
                result.setDesc("模版代码不存在！");
                return result;
            }

            SmsTemplate template = smsTemplateDao.findByCode(templateAudit.getCode());
            // Boolean.TRUE.equals treats a null flag as false, so a template whose enabled or
            // audited flag is unset is rejected just like one set to false.
            if (!Boolean.TRUE.equals(template.getEnabled())) {
                result.setCode(ResponseCode.FAIL.getCode());
                result.setDesc("模版已禁用！");
                return result;
            }
            if (!Boolean.TRUE.equals(template.getAudited())) {
                result.setCode(ResponseCode.FAIL.getCode());
                result.setDesc("模版还未审核成功！");
                return result;
            }
        }

        // Rate limiting by mobile number applies only when enabled in configuration and when
        // DisableLimitRateHolder does not report it disabled.
        if (applicationProperties.getLimitRate().isEnabled()) {
            if (!DisableLimitRateHolder.getDisableLimitRate()) {
                redisRateLimitService.limitSmsRate(smsCodeReq.getMobile());
            }
        }

        SmsCodeEntity smsCodeEntity = new SmsCodeEntity();
        BeanUtils.copyProperties(smsCodeReq, smsCodeEntity);

        // A caller-supplied msgId is kept, and an empty or null one is replaced by a generated
        // request id. The same value is stored on the entity and returned to the caller.
        String msgId = StringUtils.defaultIfEmpty(smsCodeReq.getMsgId(), IdGenerator.generateRequestId());
        smsCodeEntity.setMsgId(msgId);
        // Metric errors are caught and only logged, so a failure to record the request counter
        // never stops the code from being sent.
        try {
            Counter requestCounter = Metrics.counter("tower.message.job.sms.requestTotal", "tenantId", tenantId + "",
                    "templateCode", smsCodeReq.getTemplateCode());
            requestCounter.increment();
        } catch (Exception ex) {
            log.error("Found sendAuthCode prometheus metrics exception with tenantId: {} and smsCodeReq: {}", tenantId,
                    JSON.toJSONString(smsCodeReq));
            log.error("Found sendAuthCode prometheus metrics exception", ex);
        }

        // In "none" mode the code is sent in-process before responding. In "mb" mode it is
        // published to the message bus, and any other value sends it to the RabbitMQ exchange. On
        // the two queued paths, SUCCESS below means the entity was handed off, not that the SMS
        // was delivered.
        if ("none".equals(QueueHolder.getQueueName())) {
            smsAuthCodeService.send(smsCodeEntity);
        } else if ("mb".equals(QueueHolder.getQueueName())) {
            messageBusService.send(smsCodeEntity, "sms-auth-code-send");
        } else {
            rabbitMessageSendService.send("sms-auth-code-exchange", "sms.auth.code.*", smsCodeEntity);
        }
        result.setCode(ResponseCode.SUCCESS.getCode());
        result.setDesc(ResponseCode.SUCCESS.getDesc());
        result.setMsgId(msgId);
        return result;
    }

    @Override
    public SmsValidateResp validate(@PathVariable("tenantId") String tenantId, @Valid @RequestBody SmsValidateReq smsValidReq) {
        // The code starts as SUCCESS and stays so even when the check fails. A blank message from
        // the check service means the code is valid; any other text is the reason it is not and
        // becomes desc with check false. Only an exception sets FAIL, with a generic description
        // and check left unset.
        SmsValidateResp result = new SmsValidateResp();
        result.setCode(ResponseCode.SUCCESS.getCode());
        result.setDesc(ResponseCode.SUCCESS.getDesc());
        try {
            String validateMessage = smsAuthCodeCheckService.validate(smsValidReq.getMsgId(),
                    smsValidReq.getMobile(), smsValidReq.getCode());
            if (StringUtils.isBlank(validateMessage)) {
                result.setCheck(true);
            } else {
                result.setCheck(false);
                result.setDesc(validateMessage);
            }
        } catch (Exception e) {
            log.error("系统出现异常", e);
            result.setCode(ResponseCode.FAIL.getCode());
            result.setDesc("系统出现异常。");
        }
        return result;
    }

}

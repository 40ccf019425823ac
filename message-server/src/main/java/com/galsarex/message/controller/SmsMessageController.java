/*
 * Accepts an SMS send request, checks it in order and returns a FAIL status with a message at the
 * first check that fails. The checks are: mobile present, mobile format, tenant id in the body,
 * optional template audit and enablement, then template code length. A request that passes is
 * counted in a Micrometer counter, is rate-limited per mobile when enabled, and is handed to one
 * of three transports chosen by QueueHolder's queue name.
 */
package com.galsarex.message.controller;

import com.alibaba.fastjson.JSON;
import com.galsarex.message.common.ResponseCode;
import com.galsarex.message.config.ApplicationProperties;
import com.galsarex.message.dao.SmsTemplateAuditDao;
import com.galsarex.message.dao.SmsTemplateDao;
import com.galsarex.message.entity.SmsSupplierAccount;
import com.galsarex.message.entity.SmsTemplate;
import com.galsarex.message.entity.SmsTemplateAudit;
import com.galsarex.message.rabbitmq.RabbitMessageSendService;
import com.galsarex.message.service.MessageBusService;
import com.galsarex.message.service.RedisRateLimitService;
import com.galsarex.message.service.SmsSendService;
import com.galsarex.message.service.SmsSupplierAccountService;
import com.galsarex.message.utils.DisableLimitRateHolder;
import com.galsarex.message.utils.QueueHolder;
import com.syletec.message.api.SmsMessageApi;
import com.syletec.message.model.BaseStatus;
import com.syletec.message.model.SmsMessageReq;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.Metrics;

import javax.annotation.Resource;
import javax.validation.Valid;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class SmsMessageController implements SmsMessageApi {

    private static final Logger log = LoggerFactory.getLogger(SmsMessageController.class);

    @Resource
    private ApplicationProperties applicationProperties;

    @Resource
    private SmsTemplateDao smsTemplateDao;

    @Resource
    private SmsTemplateAuditDao smsTemplateAuditDao;

    @Resource
    private SmsSupplierAccountService smsSupplierAccountService;

    @Resource
    private RabbitMessageSendService rabbitMessageSendService;

    @Resource
    private SmsSendService smsSendService;

    @Resource
    private MessageBusService messageBusService;

    @Resource
    private RedisRateLimitService redisRateLimitService;


    @Override
    public BaseStatus send(@PathVariable("tenantId") String tenantId,
                                     @Valid @RequestBody SmsMessageReq smsMessageReq) {
        BaseStatus result = new BaseStatus();
        // The blank check comes before trim, so the trim below never runs on a null mobile.
        if (StringUtils.isBlank(smsMessageReq.getMobile())) {
            result.setCode(ResponseCode.FAIL.getCode());
            result.setDesc("手机号码不能为空");
            return result;
        }

        // The trimmed value is written back into the request, so later checks, the rate limiter
        // and the transport all see it. matches needs the whole string to fit: "13800000000"
        // passes, while "+8613800000000" or a 10-digit number fails.
        smsMessageReq.setMobile(smsMessageReq.getMobile().trim());
        if (!smsMessageReq.getMobile().matches("1\\d{10}")) {
            result.setCode(ResponseCode.FAIL.getCode());
            result.setDesc("手机号码格式错误");
            return result;
        }

        // The tenant is read from the body, not the path. Zero is accepted, and null or negative
        // values are rejected.
        if (smsMessageReq.getTenantId() == null || smsMessageReq.getTenantId() < 0) {
            result.setCode(ResponseCode.FAIL.getCode());
            result.setDesc("租户ID不能为空");
            return result;
        }

        // The template is checked only when the sms.checkTemplate property is on and a template
        // code is given. The code looks up the supplier account for the app and tenant, then the
        // audit record, then the template by the audit's code.
        if (applicationProperties.getSms().isCheckTemplate() && StringUtils.isNotEmpty(smsMessageReq.getTemplateCode())) {
            SmsSupplierAccount account = smsSupplierAccountService.getAccount(smsMessageReq.getAppId(), smsMessageReq.getTenantId());
            SmsTemplateAudit templateAudit = smsTemplateAuditDao.find(account.getSupplier(),
                    smsMessageReq.getTemplateCode(), smsMessageReq.getTemplateCode());
            if (templateAudit == null) {
                result.setCode(ResponseCode.FAIL.getCode());
                result.setDesc("模版代码不存在！");
                return result;
            }
            SmsTemplate smsTemplate = smsTemplateDao.findByCode(templateAudit.getCode());
            // Boolean.TRUE.equals treats a null enabled or audited flag as false, so such a
            // template is refused.
            if (!Boolean.TRUE.equals(smsTemplate.getEnabled())) {
                result.setCode(ResponseCode.FAIL.getCode());
                result.setDesc("模版已禁用！");
                return result;
            }
            if (!Boolean.TRUE.equals(smsTemplate.getAudited())) {
                result.setCode(ResponseCode.FAIL.getCode());
                result.setDesc("模版还未审核成功！");
                return result;
            }
        }

        // Codes over 20 characters are rejected, e.g. a 21-character code fails. When template
        // checking is on, this runs after the template lookup.
        if (StringUtils.isNotEmpty(smsMessageReq.getTemplateCode()) && smsMessageReq.getTemplateCode().length() > 20) {
            result.setCode(ResponseCode.FAIL.getCode());
            result.setDesc("模板代码长度不合法，已超过20个字符！");
            return result;
        }

        // Any failure while recording the metric is logged and swallowed so that the send still
        // goes ahead. The counter is tagged with the path tenantId and with the template code, or
        // an empty string when there is none.
        try {
            Counter requestCounter = Metrics.counter("tower.message.job.sms.requestTotal", "tenantId",
                    tenantId + "", "templateCode", StringUtils.defaultString(smsMessageReq.getTemplateCode()));
            requestCounter.increment();
        } catch (Exception ex){
            log.error("Found send prometheus metrics exception with tenantId: {} and smsMessageReq: {}", tenantId, JSON.toJSONString(smsMessageReq));
            log.error("Found send prometheus metrics exception", ex);
        }

        // The limiter runs on the trimmed mobile and only when the config flag is on and the
        // holder does not disable it.
        if(applicationProperties.getLimitRate().isEnabled() && !DisableLimitRateHolder.getDisableLimitRate()) {
            redisRateLimitService.limitSmsRate(smsMessageReq.getMobile());
        }

        // A null or unrecognized queue name goes to RabbitMQ, "none" sends in-process, and "mb"
        // publishes to the "sms-send" bus topic.
        if("none".equals(QueueHolder.getQueueName())){
            smsSendService.send(smsMessageReq);
        } else if("mb".equals(QueueHolder.getQueueName())){
            messageBusService.send(smsMessageReq, "sms-send");
        } else {
            rabbitMessageSendService.send("sms-com.galsarex.message-exchange", "sms.com.galsarex.message.*", smsMessageReq);
        }

        // Success means the request was handed off without an exception.
        result.setCode(ResponseCode.SUCCESS.getCode());
        result.setDesc(ResponseCode.SUCCESS.getDesc());
        return result;
    }
}

/*
 * REST endpoints for email verification codes: one sends a code, the other checks a submitted
 * code. Sending confirms that a template exists for the app and template code, then applies Redis
 * rate limiting unless configuration or the DisableLimitRateAspect flag turns it off. It then
 * assigns a message id, counts the request and dispatches on the queue name that QueueNameAspect
 * stored. Validation delegates to EmailAuthCodeCheckService and treats a blank result as a match.
 */
package com.galsarex.message.controller;

import com.alibaba.fastjson.JSON;
import com.galsarex.message.common.ResponseCode;
import com.galsarex.message.config.ApplicationProperties;
import com.galsarex.message.dao.EmailTemplateDao;
import com.galsarex.message.dto.EmailAuthCodeEntity;
import com.galsarex.message.rabbitmq.RabbitMessageSendService;
import com.galsarex.message.service.AuthSmtpEmailService;
import com.galsarex.message.service.EmailAuthCodeCheckService;
import com.galsarex.message.service.MessageBusService;
import com.galsarex.message.service.RedisRateLimitService;
import com.galsarex.message.utils.DisableLimitRateHolder;
import com.galsarex.message.utils.QueueHolder;
import com.galsarex.message.utils.id.IdGenerator;
import com.syletec.message.api.EmailAuthCodeApi;
import com.syletec.message.model.AuthCodeResp;
import com.syletec.message.model.EmailAuthCodeReq;
import com.syletec.message.model.EmailValidateReq;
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

@RestController
public class EmailAuthCodeController implements EmailAuthCodeApi {

    private static final Logger log = LoggerFactory.getLogger(EmailAuthCodeController.class);

    @Resource
    private ApplicationProperties applicationProperties;

    @Resource
    private EmailTemplateDao emailTemplateDao;

    @Resource
    private RabbitMessageSendService rabbitMessageSendService;

    @Resource
    private EmailAuthCodeCheckService emailAuthCodeCheckService;

    @Resource
    private AuthSmtpEmailService authSmtpEmailService;

    @Resource
    private MessageBusService messageBusService;

    @Resource
    private RedisRateLimitService redisRateLimitService;

    /**
     * 发送验证码
     */
    @Override
    public AuthCodeResp sendAuthCode(@PathVariable("tenantId") String tenantId, @Valid @RequestBody EmailAuthCodeReq emailAuthCodeReq) {
        // A null appId is treated as 0, and that value is used in both the template lookup and the
        // failure text.
        long appId = emailAuthCodeReq.getAppId() ==null?0:emailAuthCodeReq.getAppId();
        boolean exists = emailTemplateDao.existsByAppIdAndTemplateCode(appId, emailAuthCodeReq.getTemplateCode());
        // A missing template returns a FAIL response instead of throwing, and it happens before
        // the rate-limit step, so no limit check runs for such requests.
        if (!exists) {
            log.error("未查询到对应模板");
            AuthCodeResp result = new AuthCodeResp();
            result.setCode(ResponseCode.FAIL.getCode());
            result.setDesc("未查询到对应模板" + "templateCode:"+emailAuthCodeReq.getTemplateCode()+",appId:"+appId);
            return result;
        }
        // Limiting runs only when it is enabled in configuration and the per-call disable flag is
        // false.
        if (applicationProperties.getLimitRate().isEnabled() && !DisableLimitRateHolder.getDisableLimitRate()) {
            redisRateLimitService.limitEmailRate(emailAuthCodeReq.getEmail());
        }
        AuthCodeResp result = new AuthCodeResp();
        EmailAuthCodeEntity emailAuthCodeEntity = new EmailAuthCodeEntity();
        // Copies same-named properties from the request to the entity. The message id is then set
        // separately.
        BeanUtils.copyProperties(emailAuthCodeReq, emailAuthCodeEntity);
        // A caller-given id is kept; a null or empty one is replaced by a generated id. For
        // example, "abc" stays abc, while "" gets a new id. The same id is returned so the caller
        // can pass it to validate later.
        String msgId = StringUtils.defaultIfEmpty(emailAuthCodeReq.getMsgId(), IdGenerator.generateRequestId());
        emailAuthCodeEntity.setMsgId(msgId);
        // send email
        Counter requestCounter = Metrics.counter("tower.message.job.email.requestTotal", "tenantId", tenantId, "appId",
                emailAuthCodeReq.getAppId() + "");
        // Counts each request that passed the template check, tagged by tenant and app, whichever
        // dispatch path follows.
        requestCounter.increment();

        // "none" sends directly over SMTP and "mb" publishes to the email-auth-code-send topic.
        // Any other queue name goes to the RabbitMQ exchange with routing key email.auth.code.*.
        if ("none".equals(QueueHolder.getQueueName())) {
            authSmtpEmailService.sendCode(emailAuthCodeEntity);
        } else if ("mb".equals(QueueHolder.getQueueName())) {
            messageBusService.send(emailAuthCodeEntity, "email-auth-code-send");
        } else {
            rabbitMessageSendService.send("email-auth-code-exchange", "email.auth.code.*", emailAuthCodeEntity);
        }
        // SUCCESS here reports that the entity was handed to one of the dispatch paths above.
        result.setCode(ResponseCode.SUCCESS.getCode());
        result.setDesc(ResponseCode.SUCCESS.getDesc());
        result.setMsgId(msgId);
        return result;
    }
    /**
     * 验证验证码
     */
    @Override
    public SmsValidateResp validate(@PathVariable("tenantId") String tenantId, @Valid @RequestBody EmailValidateReq emailValidateReq) {
        log.info("enter EmailAuthCodeController.validate, tenantId:{} ,body:{}", tenantId, JSON.toJSONString(emailValidateReq));
        // The response starts as SUCCESS. Its code reports whether the check ran without error,
        // while check reports whether the code matched.
        SmsValidateResp result = new SmsValidateResp();
        result.setCode(ResponseCode.SUCCESS.getCode());
        result.setDesc(ResponseCode.SUCCESS.getDesc());

        try {
            String validateMessage = emailAuthCodeCheckService.validate(emailValidateReq.getMsgId(),
                    emailValidateReq.getEmail(), emailValidateReq.getCode());
            // A blank message from the check service means the code matched. Any text is the
            // failure reason and replaces the success description.
            if (StringUtils.isBlank(validateMessage)){
                result.setCheck(true);
            }else {
                result.setCheck(false);
                result.setDesc(validateMessage);
            }
        } catch (Exception e) {
            // Any exception from the check becomes a FAIL response with check left unset, instead
            // of propagating to the caller.
            log.error("系统出现异常", e);
            result.setCode(ResponseCode.FAIL.getCode());
            result.setDesc("系统出现异常。");
        }
        return result;
    }



}

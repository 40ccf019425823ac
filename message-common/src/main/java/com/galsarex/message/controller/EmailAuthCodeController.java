/*
 * Serves the email verification code endpoints. sendAuthCode queues a code request on RabbitMQ and
 * hands back a fresh message id at once; the caller later sends that id with the email and the
 * code to validate, which asks EmailAuthCodeCheckService whether they match and turns its answer
 * into a reply.
 */
package com.galsarex.message.controller;

import com.galsarex.message.common.ResponseCode;
import com.galsarex.message.dto.EmailAuthCodeEntity;
import com.galsarex.message.rabbitmq.MessageSendService;
import com.galsarex.message.service.EmailAuthCodeCheckService;
import com.galsarex.message.utils.UUIDUtils;
import com.syletec.message.api.EmailAuthCodeApi;
import com.syletec.message.model.AuthCodeResp;
import com.syletec.message.model.EmailAuthCodeReq;
import com.syletec.message.model.EmailValidateReq;
import com.syletec.message.model.SmsValidateResp;

import io.micrometer.core.instrument.util.StringUtils;

import javax.annotation.Resource;
import javax.validation.Valid;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * 邮箱验证码发送
 *
 */
@RestController
public class EmailAuthCodeController implements EmailAuthCodeApi {

    private static final Logger log = LoggerFactory.getLogger(EmailAuthCodeController.class);

    @Resource
    private MessageSendService messageSendService;

    @Resource
    private EmailAuthCodeCheckService emailAuthCodeCheckService;

    @Override
    public AuthCodeResp sendAuthCode(@PathVariable("tenantId") String tenantId, @Valid @RequestBody EmailAuthCodeReq emailAuthCodeReq) {

        log.info("enter EmailAuthCodeController.sendAuthCode");

        AuthCodeResp result = new AuthCodeResp();
        EmailAuthCodeEntity emailAuthCodeEntity = new EmailAuthCodeEntity();
        // copyProperties fills the new entity from request properties with matching names; entity
        // fields the request lacks stay unset.
        BeanUtils.copyProperties(emailAuthCodeReq, emailAuthCodeEntity);

        //设置消息ID
        String msgId = UUIDUtils.randomUUID();
        emailAuthCodeEntity.setMsgId(msgId);
        // Publishes to the auth code exchange with routing key email.auth.code.*; the SUCCESS
        // reply below means only that the message was handed over, not that an email went out.
        messageSendService.send("email-auth-code-exchange", "email.auth.code.*", emailAuthCodeEntity);

        result.setCode(ResponseCode.SUCCESS.getCode());
        result.setDesc(ResponseCode.SUCCESS.getDesc());
        // validate receives a msgId from the caller and passes it to the check service, so clients
        // must keep this value.
        result.setMsgId(msgId);
        return result;
    }

    @Override
    public SmsValidateResp validate(@PathVariable("tenantId") String tenantId, @Valid @RequestBody EmailValidateReq emailValidateReq) {
        log.info("enter EmailAuthCodeController.validate");
        SmsValidateResp result = new SmsValidateResp();
        // The reply code stays SUCCESS even when the code does not match; the match result goes in
        // check, and a failure reason replaces desc.
        result.setCode(ResponseCode.SUCCESS.getCode());
        result.setDesc(ResponseCode.SUCCESS.getDesc());
        try {
            String validateMessage = emailAuthCodeCheckService.validate(emailValidateReq.getMsgId(), emailValidateReq.getEmail(), emailValidateReq.getCode());
            // A blank message from the check service means the code matched; any other text is the
            // reason it did not.
            if(StringUtils.isBlank(validateMessage)){
                result.setCheck(true);
            }else{
                result.setCheck(false);
                result.setDesc(validateMessage);
            }
        }catch (Exception e){
            // Any exception turns the reply into FAIL with a generic text, and check is left as
            // the response object's default.
            log.error("系统出现异常", e);
            result.setCode(ResponseCode.FAIL.getCode());
            result.setDesc("系统出现异常。");
        }

        return result;
    }
}

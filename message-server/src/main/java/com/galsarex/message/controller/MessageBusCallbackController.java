/*
 * Receives message-bus callbacks and routes each one by its pubCode to an email or SMS sender.
 * First it parses the request's JSON content into the payload class that sender expects. Each of
 * the four codes has its own payload class and service call. The sms-auth-code-send code is the
 * same key SmsAuthCodeController publishes under when the queue mode is mb, so such messages end
 * in SmsAuthCodeService.send.
 */
package com.galsarex.message.controller;

import com.alibaba.fastjson.JSON;
import com.galsarex.message.dto.CallbackRequest;
import com.galsarex.message.dto.EmailAuthCodeEntity;
import com.galsarex.message.dto.EmailContentDto;
import com.galsarex.message.dto.Result;
import com.galsarex.message.dto.SmsCodeEntity;
import com.galsarex.message.service.AuthSmtpEmailService;
import com.galsarex.message.service.SmsAuthCodeService;
import com.galsarex.message.service.SmsSendService;
import com.syletec.message.model.SmsMessageReq;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import javax.annotation.Resource;
import javax.validation.Valid;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * 消息总线回调接口
 */
@Api(tags = "消息总线回调")
@RestController
public class MessageBusCallbackController {

    private static final Logger log = LoggerFactory.getLogger(MessageBusCallbackController.class);

    /**
     * These are the pubCode values callback recognises. A request whose pubCode matches none of
     * them is answered with ok and nothing is sent.
     */
    public static final String EMAIL_SEND = "email-send";
    public static final String EMAIL_AUTH_CODE_SEND = "email-auth-code-send";
    public static final String SMS_SEND = "sms-send";
    public static final String SMS_AUTH_CODE_SEND = "sms-auth-code-send";

    @Resource
    private AuthSmtpEmailService authSmtpEmailService;
    @Resource
    private SmsSendService smsSendService;
    @Resource
    private SmsAuthCodeService smsAuthCodeService;

    @ApiOperation(value = "消息总线回调")
    @PostMapping("/message/v1/mb-callback")
    public Result<Void> callback(@ApiParam(required = true, value = "回调请求")
            @Valid @RequestBody CallbackRequest callbackRequest) {
        // Any failure, whether parsing the content JSON or sending, is logged with the whole
        // request serialized to JSON. It is then returned as a server error carrying the exception
        // message; ok is returned only when nothing throws.
        try {
            if (EMAIL_SEND.equals(callbackRequest.getPubCode())) {
                EmailContentDto emailContentDto = JSON.parseObject(callbackRequest.getContent(), EmailContentDto.class);
                authSmtpEmailService.sendContent(emailContentDto);
            } else if (EMAIL_AUTH_CODE_SEND.equals(callbackRequest.getPubCode())) {
                EmailAuthCodeEntity emailAuthCodeEntity =
                        JSON.parseObject(callbackRequest.getContent(), EmailAuthCodeEntity.class);
                authSmtpEmailService.sendCode(emailAuthCodeEntity);
            } else if (SMS_SEND.equals(callbackRequest.getPubCode())) {
                SmsMessageReq smsMessageReq = JSON.parseObject(callbackRequest.getContent(), SmsMessageReq.class);
                smsSendService.send(smsMessageReq);
            } else if (SMS_AUTH_CODE_SEND.equals(callbackRequest.getPubCode())) {
                SmsCodeEntity smsCodeEntity = JSON.parseObject(callbackRequest.getContent(), SmsCodeEntity.class);
                smsAuthCodeService.send(smsCodeEntity);
            }
        } catch (Exception ex) {
            log.error("Failed to process received message: " + JSON.toJSONString(callbackRequest), ex);
            return Result.serverError(ex.getMessage());
        }
        return Result.ok();
    }
}

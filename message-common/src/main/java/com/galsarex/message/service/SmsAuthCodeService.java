/*
 * Issues an SMS verification code: a fresh code is cached through SmsAuthCodeCheckService under
 * the caller's message id, logged as a send record whose content is the code, and passed to
 * SmsSendService as the template parameter. The code is cached before sending, so it exists in
 * Redis even if the send then fails; the return value is the send result.
 */
package com.galsarex.message.service;

import com.galsarex.message.dto.SmsCodeEntity;
import com.galsarex.message.entity.SmsSendRecord;
import com.galsarex.message.utils.SmsCodeUtils;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * 发送验证码
 */
@Service
public class SmsAuthCodeService {

    private static final Logger log = LoggerFactory.getLogger(SmsAuthCodeService.class);

    @Resource
    private SmsSendRecordService smsSendRecordService;

    @Resource
    private SmsAuthCodeCheckService smsAuthCodeCheckService;

    @Resource
    private SmsSendService smsSendService;

    @Value("${ali.sms.authTemplateCode}")
    private String aliSmsTemplateCode;

    public boolean send(SmsCodeEntity smsCodeEntity) {
        // 生成验证码
        String code = SmsCodeUtils.generate();
        // The configured auth template is used unless the request names a non-blank one.
        String templateCode = aliSmsTemplateCode;
        if (StringUtils.isNotBlank(smsCodeEntity.getTemplateCode())) {
            templateCode = smsCodeEntity.getTemplateCode();
        }

        // 缓存验证码
        smsAuthCodeCheckService.saveCode(smsCodeEntity.getMsgId(), smsCodeEntity.getMobile(), code, smsCodeEntity.getExpireTime());
        // The record's template code is what sendSms puts in the provider request.
        SmsSendRecord smsSendRecord = smsSendRecordService.insertSendRecord(smsCodeEntity.getTenantId(), smsCodeEntity.getMobile(), templateCode, code);
        // 短信模板参数json字符串
        String templateParam = "{'code':'" + code + "'}";
        // 发送短信
        return smsSendService.sendSms(smsCodeEntity.getMobile(), smsSendRecord, templateParam, smsCodeEntity.getSignName());
    }

}

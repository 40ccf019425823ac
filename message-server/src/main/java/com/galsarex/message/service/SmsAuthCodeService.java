/*
 * Issues an SMS verification code. It generates the code, stores it for later checking and inserts
 * a send record, then resolves the supplier account for the app and tenant and sends through the
 * supplier bean chosen by name. The template code falls back to the configured default, and an
 * audited template entry, when found, supplies the supplier's own template code and a default
 * signature. The code is stored and the record inserted before any sending, so both exist even
 * when the send returns false.
 */
package com.galsarex.message.service;

import com.galsarex.message.dao.SmsTemplateAuditDao;
import com.galsarex.message.dao.SmsTemplateDao;
import com.galsarex.message.dto.SmsCodeEntity;
import com.galsarex.message.entity.SmsSendRecord;
import com.galsarex.message.entity.SmsSupplierAccount;
import com.galsarex.message.entity.SmsTemplate;
import com.galsarex.message.entity.SmsTemplateAudit;
import com.galsarex.message.utils.SmsCodeUtils;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.lang.NonNull;
import org.springframework.stereotype.Service;

@Service
public class SmsAuthCodeService implements ApplicationContextAware {

    private static final Logger log = LoggerFactory.getLogger(SmsAuthCodeService.class);
    private ApplicationContext applicationContext;

    @Resource
    private SmsSendRecordService smsSendRecordService;

    @Resource
    private SmsAuthCodeCheckService smsAuthCodeCheckService;

    @Value("${ali.sms.authTemplateCode}")
    private String aliSmsTemplateCode;

    @Resource
    private SmsTemplateDao smsTemplateDao;

    @Resource
    private SmsTemplateAuditDao smsTemplateAuditDao;

    @Resource
    private SmsSupplierAccountService smsSupplierAccountService;

    /**
     * Kept so the supplier bean can be looked up by name at send time.
     */
    @Override
    public void setApplicationContext(@NonNull ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

    /**
     * 为指定手机号生成验证码，并立即发送
     *
     * @param smsCodeEntity 参考 SmsCodeEntity
     */
    public boolean send(SmsCodeEntity smsCodeEntity) {
        // 生成验证码
        String code = SmsCodeUtils.generate();
        log.info("Generated verification code");

        // A null or empty template code in the request falls back to the configured default.
        String templateCode = StringUtils.defaultIfEmpty(smsCodeEntity.getTemplateCode(), aliSmsTemplateCode);

        // 保存内部验证码
        smsAuthCodeCheckService.saveCode(smsCodeEntity.getMsgId(), smsCodeEntity.getMobile(), code, smsCodeEntity.getExpireTime());

        // 新建发送记录
        SmsSendRecord smsSendRecord = smsSendRecordService.insertSendRecord(smsCodeEntity.getAppId(), smsCodeEntity.getTenantId(), smsCodeEntity.getOutId(), smsCodeEntity.getMobile(), templateCode, code);

        // {"code":"123456"}
        String templateParam = "{'code':'" + code + "'}";

        SmsSupplierAccount account = smsSupplierAccountService.getAccount(smsCodeEntity.getAppId(), smsCodeEntity.getTenantId());
        // Only an audited entry for this supplier and template is used; without it the internal
        // template code is sent and the caller's signature is kept as given.
        SmsTemplateAudit templateAudit = smsTemplateAuditDao.find(account.getSupplier(), templateCode, templateCode, "audited");
        String externalCode = "";
        String signature = smsCodeEntity.getSignName();
        if (templateAudit != null) {
            externalCode = templateAudit.getExternalCode();
            // The signature is filled from the stored template only when the caller gave none.
            if (StringUtils.isEmpty(signature)) {
                SmsTemplate template = smsTemplateDao.findByCode(templateAudit.getCode());
                signature = StringUtils.defaultIfEmpty(signature, template.getSignature());
            }
        }

        // The bean name is the supplier value plus Supplier, so supplier x selects bean xSupplier,
        // which must implement SmsSupplierSendService.
        SmsSupplierSendService smsSupplierSendService = applicationContext.getBean(account.getSupplier() + "Supplier", SmsSupplierSendService.class);
        return smsSupplierSendService.send(smsSendRecord, account, StringUtils.defaultIfEmpty(externalCode, templateCode), smsCodeEntity.getMobile(), templateParam, signature);
    }

}

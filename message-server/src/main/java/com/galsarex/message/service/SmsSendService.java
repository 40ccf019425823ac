/*
 * Sends one SMS request. It first stores a send record, then resolves the tenant's supplier
 * account, an audited supplier template and a signature, and hands off to a supplier bean chosen
 * by name. The bean lookup uses the context that Spring stores through setApplicationContext.
 */
package com.galsarex.message.service;

import com.galsarex.message.dao.SmsTemplateAuditDao;
import com.galsarex.message.dao.SmsTemplateDao;
import com.galsarex.message.entity.SmsSendRecord;
import com.galsarex.message.entity.SmsSupplierAccount;
import com.galsarex.message.entity.SmsTemplate;
import com.galsarex.message.entity.SmsTemplateAudit;
import com.syletec.message.model.SmsMessageReq;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.lang.NonNull;
import org.springframework.stereotype.Service;

@Service
public class SmsSendService implements ApplicationContextAware {

    private static final Logger log = LoggerFactory.getLogger(SmsSendService.class);

    private ApplicationContext applicationContext;

    @Resource
    private SmsTemplateDao smsTemplateDao;

    @Resource
    private SmsTemplateAuditDao smsTemplateAuditDao;

    @Resource
    private SmsSendRecordService smsSendRecordService;

    @Resource
    private SmsSupplierAccountService smsSupplierAccountService;

    @Override
    public void setApplicationContext(@NonNull ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

    /**
     * The record is saved before any lookup, so it exists even if a later step throws. Its content
     * is the request content, or the template parameter JSON when content is null or empty.
     */
    public boolean send(SmsMessageReq smsMessageReq) {
        // 记录
        SmsSendRecord smsSendRecord = smsSendRecordService.insertSendRecord(smsMessageReq.getAppId(), smsMessageReq.getTenantId(),
                smsMessageReq.getOutId(), smsMessageReq.getMobile(), smsMessageReq.getTemplateCode(),
                StringUtils.defaultIfEmpty(smsMessageReq.getContent(), smsMessageReq.getTemplateParamJson()));
        // 用户短信服务供应商账号
        SmsSupplierAccount account = smsSupplierAccountService.getAccount(smsMessageReq.getAppId(), smsMessageReq.getTenantId());
        // The template code fills both code arguments, together with the supplier and the state
        // "audited". With no audited entry, externalCode stays empty and the request's signature
        // is used as given.
        SmsTemplateAudit templateAudit = smsTemplateAuditDao.find(account.getSupplier(),
                smsMessageReq.getTemplateCode(), smsMessageReq.getTemplateCode(), "audited");
        String externalCode = "";
        String signature = smsMessageReq.getSignName();
        // 指定第三方代码
        if(templateAudit != null) {
            externalCode = templateAudit.getExternalCode();
            // 签名
            if(StringUtils.isEmpty(signature)) {
                // The template's signature is read, by the audit entry's code, only when the
                // request carries no signature.
                SmsTemplate template = smsTemplateDao.findByCode(templateAudit.getCode());
                signature = StringUtils.defaultIfEmpty(signature, template.getSignature());
            }
        }
        // The bean name is the supplier value plus "Supplier", so supplier aliyun selects bean
        // aliyunSupplier, and getBean throws if no such bean exists. The code sent is
        // externalCode, or the request's template code when externalCode is empty.
        SmsSupplierSendService smsSupplierSendService = applicationContext.getBean(account.getSupplier() + "Supplier", SmsSupplierSendService.class);
        return smsSupplierSendService.send(smsSendRecord, account, StringUtils.defaultIfEmpty(externalCode, smsMessageReq.getTemplateCode()),
                smsMessageReq.getMobile(), smsMessageReq.getTemplateParamJson(), signature);

    }
}

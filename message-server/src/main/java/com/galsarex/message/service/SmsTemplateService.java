/*
 * Declares SMS template management: saving a template, applying a supplier audit result and
 * deleting a template by code, with save and delete returning a BaseStatus.
 */
package com.galsarex.message.service;

import com.galsarex.message.entity.SmsTemplate;
import com.galsarex.message.entity.SmsTemplateAudit;
import com.syletec.message.model.BaseStatus;

/**
 * 短信接口
 *
 */
public interface SmsTemplateService {

    /**
     * 保存短信模板
     * @param smsTemplate
     * @return
     */
    BaseStatus save(SmsTemplate smsTemplate);

    /**
     * 更新结果
     * @param templateAudit
     */
    void updateAuditResult(SmsTemplateAudit templateAudit);

    BaseStatus delete(String code);
}

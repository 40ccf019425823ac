package com.galsarex.message.service;

import com.galsarex.message.entity.SmsSupplierAccount;
import com.galsarex.message.entity.SmsTemplate;
import com.galsarex.message.entity.SmsTemplateAudit;
import com.syletec.message.model.BaseStatus;

/**
 * Supplier-side template operations. Each create and delete takes the supplier account, so one
 * template can be handled per supplier.
 */
public interface SmsTemplateSupplierService {


    /**
     * 根据模版创建供应商短信模版
     * @param template
     * @param account
     * @return
     */
    public BaseStatus create(SmsTemplate template, SmsSupplierAccount account);

    /**
     * 更新供应商短信模版审核结果
     * @param templateAudit
     */
    void updateAuditResult(SmsTemplateAudit templateAudit);

    /**
     * 删除供应商模版
     * @param code
     * @param account
     */
    BaseStatus delete(String code, SmsSupplierAccount account);
}

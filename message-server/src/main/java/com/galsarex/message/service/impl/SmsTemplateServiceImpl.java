/*
 * Stores SMS templates and fans each save, audit refresh and delete out to every configured
 * supplier, looking up that supplier's implementation as the bean named after the supplier plus
 * Template. save requires a known signature and gives new templates a generated code. It refuses
 * edits to disabled, audited or still-auditing templates, persists the template, then submits it
 * to each supplier that has an account for its appId and tenantId. delete asks each supplier to
 * remove every external template recorded in its audit rows, and drops the local audit rows and
 * template only when all those calls succeed. In both methods a non-success supplier result is
 * returned in place of SUCCESS.
 */
package com.galsarex.message.service.impl;

import com.galsarex.message.common.ResponseCode;
import com.galsarex.message.config.ApplicationProperties;
import com.galsarex.message.dao.SmsSignatureDao;
import com.galsarex.message.dao.SmsTemplateAuditDao;
import com.galsarex.message.dao.SmsTemplateDao;
import com.galsarex.message.entity.SmsSupplierAccount;
import com.galsarex.message.entity.SmsTemplate;
import com.galsarex.message.entity.SmsTemplateAudit;
import com.galsarex.message.service.SmsSupplierAccountService;
import com.galsarex.message.service.SmsTemplateService;
import com.galsarex.message.service.SmsTemplateSupplierService;
import com.galsarex.message.utils.id.IdGenerator;
import com.syletec.message.model.BaseStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javax.annotation.Resource;
import javax.transaction.Transactional;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.lang.NonNull;
import org.springframework.stereotype.Service;

/**
 * 短信模板服务接口.
 */
@Service
public class SmsTemplateServiceImpl implements SmsTemplateService, ApplicationContextAware {

    /**
     * Set by Spring through setApplicationContext and used to resolve supplier beans by name at
     * call time.
     */
    private ApplicationContext applicationContext;

    @Resource
    private ApplicationProperties applicationProperties;
    @Resource
    private SmsTemplateDao smsTemplateDao;
    @Resource
    private SmsTemplateAuditDao smsTemplateAuditDao;
    @Resource
    private SmsSignatureDao smsSignatureDao;

    @Resource
    private SmsSupplierAccountService smsSupplierAccountService;

    @Override
    public void setApplicationContext(@NonNull ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

    /**
     * 保存短信模版.
     *
     * @param domain {@link SmsTemplate}
     * @return 保存结果
     */
    @Override
    public BaseStatus save(SmsTemplate domain) {
        // 签名未审核，模版无法配置
        if (!smsSignatureDao.findBySignature(domain.getSignature()).isPresent()) {
            final BaseStatus result = new BaseStatus();
            result.setCode(ResponseCode.FAIL.getCode());
            result.setDesc("短信签名[" + domain.getSignature() + "]未审核!");
            return result;
        }

        // A null id means a new template: it gets a fresh PYT_-prefixed code and starts unaudited
        // and enabled.
        if (domain.getId() == null) {
            domain.setCode("PYT_" + IdGenerator.generateShortId());
            domain.setAudited(false);
            domain.setEnabled(true);
        } else {
            // The stored row must match both appId and tenantId, so an id from another app or
            // tenant is reported as not found.
            final Optional<SmsTemplate> existingTemplate = smsTemplateDao.findById(domain.getId()).filter(template ->
                    Objects.equals(template.getAppId(), domain.getAppId()) && Objects.equals(template.getTenantId(), domain.getTenantId()));
            if (!existingTemplate.isPresent()) {
                final BaseStatus result = new BaseStatus();
                result.setCode(ResponseCode.FAIL.getCode());
                result.setDesc("短信模版[" + domain.getId() + "]不存在!");
                return result;
            }
            // The stored code replaces whatever the caller sent, keeping the existing audit rows
            // linked to the template.
            domain.setCode(existingTemplate.get().getCode());

            if (!Boolean.TRUE.equals(existingTemplate.get().getEnabled())) {
                final BaseStatus result = new BaseStatus();
                result.setCode(ResponseCode.FAIL.getCode());
                result.setDesc("禁用的短信模版不可以修改!");
                return result;
            }

            if (Boolean.TRUE.equals(existingTemplate.get().getAudited())) {
                final BaseStatus result = new BaseStatus();
                result.setCode(ResponseCode.FAIL.getCode());
                result.setDesc("审核成功的短信模版不可以修改!");
                return result;
            }

            // An edit is refused while any audit row for this code is still auditing, whichever
            // supplier it belongs to.
            final SmsTemplateAudit auditing = smsTemplateAuditDao.findFirstByCodeAndStatusOrderByCreateTimeDesc(
                    existingTemplate.get().getCode(), "auditing"
            );
            if (null != auditing) {
                final BaseStatus result = new BaseStatus();
                result.setCode(ResponseCode.FAIL.getCode());
                result.setDesc("审核中的短信模版不可以修改!");
                return result;
            }
        }
        // The template is saved before any supplier call, so it stays stored even when a supplier
        // submission then fails.
        final SmsTemplate savedDomain = smsTemplateDao.save(domain);

        final List<BaseStatus> results = new ArrayList<>(applicationProperties.getSms().getSuppliers().size());
        applicationProperties.getSms().getSuppliers().forEach(supplier -> {
            // Suppliers without an account for this appId and tenantId are skipped and add no
            // result; if none has one, save reports success.
            final SmsSupplierAccount account = smsSupplierAccountService.getAccount(supplier, savedDomain.getAppId(), savedDomain.getTenantId());
            if (null != account) {
                // The bean name comes from the account's supplier field, e.g. aliyun resolves to
                // the aliyunTemplate bean.
                final SmsTemplateSupplierService smsTemplateSupplierService = applicationContext.getBean(
                        account.getSupplier() + "Template", SmsTemplateSupplierService.class
                );
                results.add(smsTemplateSupplierService.create(savedDomain, account));
            }
        });

        {   // 全部成功才算是成功
            // A single failing supplier makes the whole save fail, and that supplier's own status,
            // with its description, is returned.
            final Optional<BaseStatus> failure = results.stream().filter(r ->
                    ResponseCode.SUCCESS.getCode() != r.getCode()
            ).findAny();
            if (failure.isPresent()) {
                return failure.get();
            }
        }
        final BaseStatus result = new BaseStatus();
        result.setCode(ResponseCode.SUCCESS.getCode());
        result.setDesc(ResponseCode.SUCCESS.getDesc());
        return result;
    }

    /**
     * 更新审核结果.
     *
     * @param templateAudit {@link SmsTemplateAudit}
     */
    @Override
    public void updateAuditResult(SmsTemplateAudit templateAudit) {
        // Unlike save, the bean name comes straight from the configured supplier list and no
        // account check is made; every supplier implementation receives the same audit row.
        applicationProperties.getSms().getSuppliers().forEach(supplier -> {
            final SmsTemplateSupplierService smsTemplateSupplierService = applicationContext.getBean(
                    supplier + "Template", SmsTemplateSupplierService.class
            );
            smsTemplateSupplierService.updateAuditResult(templateAudit);
        });
    }

    /**
     * 删除短信模版
     *
     * @param code 短信模版编码
     * @return 删除结果
     */
    @Transactional(rollbackOn = Exception.class)
    @Override
    public BaseStatus delete(String code) {
        // code is the local template code, not a supplier's external code.
        final SmsTemplate domain = smsTemplateDao.findByCode(code);
        if (null == domain) {
            final BaseStatus result = new BaseStatus();
            result.setCode(ResponseCode.FAIL.getCode());
            result.setDesc("数据不存在!");
            return result;
        }
        final List<BaseStatus> results = new ArrayList<>(applicationProperties.getSms().getSuppliers().size());
        applicationProperties.getSms().getSuppliers().forEach(supplier -> {
            final SmsSupplierAccount account = smsSupplierAccountService.getAccount(supplier, domain.getAppId(), domain.getTenantId());
            if (null != account) {
                final SmsTemplateSupplierService smsTemplateSupplierService = applicationContext.getBean(
                        account.getSupplier() + "Template", SmsTemplateSupplierService.class
                );
                // Each audit row of this supplier carries one external code, so a template
                // submitted several times leads to one delete call per row.
                final List<SmsTemplateAudit> templateAudits = smsTemplateAuditDao.findByCodeAndSupplier(domain.getCode(), supplier);
                if (CollectionUtils.isNotEmpty(templateAudits)) {
                    templateAudits.forEach(templateAudit -> {
                        results.add(smsTemplateSupplierService.delete(
                                templateAudit.getExternalCode(), account
                        ));
                    });
                }
            }
        });
        {   // 全部成功才算是成功
            // If any supplier delete fails, nothing local is removed, so the template and all its
            // audit rows remain and the delete can be retried.
            final Optional<BaseStatus> failure = results.stream().filter(r ->
                    ResponseCode.SUCCESS.getCode() != r.getCode()
            ).findAny();
            if (failure.isPresent()) {
                return failure.get();
            }
        }

        // Audit rows are removed first, then the template. The method is transactional with
        // rollback on any exception, so a failure here undoes both local deletes but not the
        // supplier-side ones already made.
        smsTemplateAuditDao.deleteByCode(domain.getCode());
        smsTemplateDao.deleteById(domain.getId());

        final BaseStatus result = new BaseStatus();
        result.setCode(ResponseCode.SUCCESS.getCode());
        result.setDesc(ResponseCode.SUCCESS.getDesc());
        return result;
    }
}

/*
 * Sends SMS template create, query and delete calls to the Aliyun SMS API and keeps one
 * SmsTemplateAudit row per submission in line with the replies. create refuses a code that already
 * has an audited aliyun row; otherwise it posts AddSmsTemplate and saves an audit row marked
 * auditing or create_failed. A half-hourly scheduled job gathers the auditing rows from the last
 * 24 hours and passes each one to updateAuditResult. That method queries the template status,
 * saves the new status and reason, and marks the SmsTemplate audited once every supplier has at
 * least one audited row for its code. Each call builds a CommonRequest against the configured
 * domain and the account's API version, and parses the JSON reply into a map.
 */
package com.galsarex.message.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.aliyuncs.CommonRequest;
import com.aliyuncs.CommonResponse;
import com.aliyuncs.http.MethodType;
import com.galsarex.message.common.ResponseCode;
import com.galsarex.message.dao.SmsTemplateAuditDao;
import com.galsarex.message.dao.SmsTemplateDao;
import com.galsarex.message.entity.SmsSupplierAccount;
import com.galsarex.message.entity.SmsTemplate;
import com.galsarex.message.entity.SmsTemplateAudit;
import com.galsarex.message.exception.InvocationException;
import com.galsarex.message.service.AliyunSmsService;
import com.galsarex.message.service.SmsSupplierAccountService;
import com.galsarex.message.service.SmsTemplateSupplierService;
import com.syletec.message.model.BaseStatus;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

/**
 * 阿里云实现的短信模板供应商接口.
 *
 */
@Service("aliyunTemplate")
public class SmsTemplateAliyunSupplierServiceImpl implements SmsTemplateSupplierService {
    private static final Logger log = LoggerFactory.getLogger(SmsTemplateAliyunSupplierServiceImpl.class);

    /**
     * Numeric TemplateStatus values in the query reply; updateAuditResult maps them to the status
     * strings auditing, audited and audit_failed.
     */
    private static final int AUDITING = 0;
    private static final int AUDITED = 1;
    private static final int AUDIT_FAILED = 2;
    /**
     * Value of the reply's Code field that marks a successful call; REASON, MESSAGE and CODE are
     * the reply keys read below.
     */
    private static final String OK = "OK";
    private static final String REASON = "Reason";
    private static final String MESSAGE = "Message";
    private static final String CODE = "Code";

    @Resource
    private SmsTemplateDao smsTemplateDao;
    @Resource
    private SmsTemplateAuditDao smsTemplateAuditDao;
    @Resource
    private SmsSupplierAccountService smsSupplierAccountService;

    /**
     * Endpoint domain shared by every request this class builds, read from configuration.
     */
    @Value("${ali.sms.domain}")
    private String aliSmsDomain;

    @Resource
    private AliyunSmsService aliyunSmsService;

    /**
     * Returns FAIL without calling the API when the code is already audited. Otherwise the result
     * follows the reply, and any exception thrown while calling or parsing is caught and turned
     * into FAIL carrying the exception message, so callers never see it thrown.
     */
    @Override
    public BaseStatus create(SmsTemplate domain, SmsSupplierAccount account) {
        BaseStatus result = new BaseStatus();

        {   // 已经审核成功的，就不会通过阿里云再次进行审核
            // Only rows of this supplier whose status is audited block a new submission; auditing
            // or failed rows do not.
            SmsTemplateAudit audit = smsTemplateAuditDao.findOneBySupplierAndCodeAndStatus(
                    "aliyun", domain.getCode(), "audited"
            );
            if (null != audit) {
                result.setCode(ResponseCode.FAIL.getCode());
                result.setDesc("审核成功无法再次审核");
                return result;
            }
        }

        CommonRequest request = new CommonRequest();
        request.setMethod(MethodType.POST);
        request.setDomain(aliSmsDomain);
        // The API version is taken per account rather than from configuration.
        request.setVersion(account.getSmsVersion());
        request.setAction("AddSmsTemplate");
        request.putQueryParameter("TemplateType", domain.getType());
        request.putQueryParameter("TemplateName", domain.getName());
        request.putQueryParameter("TemplateContent", domain.getContent());
        request.putQueryParameter("Remark", domain.getRemark());

        try {
            final CommonResponse response = aliyunSmsService.handleRequest(account.getAccount(), account.getPassword(), request);
            log.info("Add aliyun SMS template response: {}", response.getData());
            final TypeReference<Map<String, Object>> typeRef = new TypeReference<Map<String, Object>>() {
            };
            // fastjson keeps the JSON value types, so the values are Objects and are read through
            // toString below.
            final Map<String, Object> responseMap = JSON.parseObject(response.getData(), typeRef);
            // A null or empty map is turned into an exception, so it reaches the catch below and
            // no audit row is saved.
            if (MapUtils.isEmpty(responseMap)) {
                throw new InvocationException("阿里云创建模版响应结果为空");
            }

            // One audit row is saved whether the call succeeded or not, so a rejected submission
            // leaves a create_failed record.
            final SmsTemplateAudit templateAudit = new SmsTemplateAudit();
            if (StringUtils.equals(responseMap.get(CODE).toString(), OK)) {
                // TemplateCode is the supplier-side code; query and delete later address the
                // template by this external code, not by the local code.
                templateAudit.setExternalCode(responseMap.get("TemplateCode").toString());
                templateAudit.setStatus("auditing");
                result.setCode(ResponseCode.SUCCESS.getCode());
                result.setDesc(ResponseCode.SUCCESS.getDesc());
            } else {
                templateAudit.setStatus("create_failed");
                log.error("Failed to create sms template via wwtl!");
                result.setCode(ResponseCode.FAIL.getCode());
                // On rejection the supplier's Message text becomes the description the caller
                // sees.
                result.setDesc(responseMap.get(MESSAGE).toString());
            }

            templateAudit.setCode(domain.getCode());
            templateAudit.setSupplier("aliyun");
            // The Message text is stored as the audit result in both branches.
            templateAudit.setAuditResult(responseMap.get(MESSAGE).toString());

            smsTemplateAuditDao.save(templateAudit);
        } catch (Exception ex) {
            log.error("Failed to add SMS template via aliyun", ex);
            result.setCode(ResponseCode.FAIL.getCode());
            result.setDesc(ex.getMessage());
        }

        return result;
    }

    /**
     * 定时更新模版审核结果.
     */
    @Scheduled(cron = "0 0/30 * * * ?")
    public void updateAuditResults() {
        log.info("Updating aliyun SMS template audit results periodically");
        // The cron expression fires at minute 0 and minute 30 of every hour. Only rows still
        // auditing and created within the last 24 hours are polled, so older pending rows are no
        // longer refreshed.
        final List<SmsTemplateAudit> domains = smsTemplateAuditDao.findBySupplierAndStatusAndCreateTimeGreaterThanEqual(
                "aliyun", "auditing", Instant.now().minus(24, ChronoUnit.HOURS)
        );
        if (CollectionUtils.isEmpty(domains)) {
            return;
        }
        // Each row is handled on its own, and updateAuditResult catches its own exceptions, so one
        // failing row does not stop the rest.
        domains.forEach(this::updateAuditResult);
    }

    /**
     * 更新审核结果.
     *
     * @param templateAudit {@link SmsTemplateAudit}
     */
    @Override
    public void updateAuditResult(SmsTemplateAudit templateAudit) {
        try {
            // The local template is found by the audit's code, and the aliyun account by that
            // template's appId and tenantId; a missing account throws and is only logged.
            final SmsTemplate domain = smsTemplateDao.findByCode(templateAudit.getCode());
            final SmsSupplierAccount account = smsSupplierAccountService.getAccount("aliyun", domain.getAppId(), domain.getTenantId());
            Objects.requireNonNull(account, "No account associated with the supplier, appId and tenantId!");

            CommonRequest request = new CommonRequest();
            request.setMethod(MethodType.POST);
            request.setDomain(aliSmsDomain);
            request.setVersion(account.getSmsVersion());
            request.setAction("QuerySmsTemplate");
            request.putQueryParameter("AccessKeyId", account.getAccount());
            request.putQueryParameter("TemplateCode", templateAudit.getExternalCode());
            final CommonResponse response = aliyunSmsService.handleRequest(account.getAccount(), account.getPassword(), request);
            log.info("Query aliyun SMS template response: {}", response.getData());
            final TypeReference<Map<String, Object>> typeRef = new TypeReference<Map<String, Object>>() {
            };
            final Map<String, Object> responseMap = JSON.parseObject(response.getData(), typeRef);
            if (MapUtils.isEmpty(responseMap)) {
                throw new InvocationException("阿里云查询模版响应结果为空");
            }

            // The status changes only when the query succeeds. A TemplateStatus other than 0, 1 or
            // 2 leaves the stored status as it was, e.g. auditing stays auditing.
            if (StringUtils.equals(responseMap.get(CODE).toString(), OK)) {
                final Integer templateStatus = (Integer) responseMap.get("TemplateStatus");
                if (templateStatus.equals(AUDITING)) {
                    templateAudit.setStatus("auditing");
                } else if (templateStatus.equals(AUDITED)) {
                    templateAudit.setStatus("audited");
                } else if (templateStatus.equals(AUDIT_FAILED)) {
                    templateAudit.setStatus("audit_failed");
                }
            }

            // Reason and Message are copied only when present, so earlier values are kept
            // otherwise.
            if (responseMap.containsKey(REASON)) {
                templateAudit.setAuditReason(responseMap.get(REASON).toString());
            }
            if (responseMap.containsKey(MESSAGE)) {
                templateAudit.setAuditResult(responseMap.get(MESSAGE).toString());
            }

            // The row is saved even when Code is not OK, recording the new Message.
            smsTemplateAuditDao.save(templateAudit);

            // Groups every audit row of this local code by supplier, across all suppliers, not
            // only this one.
            final Map<String, List<SmsTemplateAudit>> auditsPerSupplier = smsTemplateAuditDao.findByCode(templateAudit.getCode())
                    .stream().collect(Collectors.groupingBy(SmsTemplateAudit::getSupplier));
            // The template counts as audited only if each supplier group has at least one audited
            // row; e.g. aliyun [create_failed, audited] plus another supplier [auditing] gives
            // false.
            boolean audited = true;
            for (Map.Entry<String, List<SmsTemplateAudit>> entry : auditsPerSupplier.entrySet()) {
                if (entry.getValue().stream().noneMatch(audit -> "audited".equals(audit.getStatus()))) {
                    audited = false;
                    break;
                }
            }
            // The flag is only ever set to true here, never cleared.
            if (audited) {
                domain.setAudited(true);
                smsTemplateDao.save(domain);
            }
        } catch (Exception ex) {
            // Failures are logged and swallowed; if the exception comes before the save, the row
            // keeps its old status and is polled again on the next run while still within 24
            // hours.
            log.error("Failed to query SMS template via aliyun", ex);
        }
    }

    /**
     * 删除阿里云短信模版.
     *
     * @param code    阿里云短信模版编码
     * @param account 云平台短信账号
     * @return 操作结果
     */
    @Override
    public BaseStatus delete(String code, SmsSupplierAccount account) {
        // code here is the supplier-side template code; the template service passes the external
        // code stored in each audit row.
        BaseStatus result = new BaseStatus();

        CommonRequest request = new CommonRequest();
        request.setMethod(MethodType.POST);
        request.setDomain(aliSmsDomain);
        request.setVersion(account.getSmsVersion());
        request.setAction("DeleteSmsTemplate");
        request.putQueryParameter("AccessKeyId", account.getAccount());
        request.putQueryParameter("TemplateCode", code);
        try {
            final CommonResponse response = aliyunSmsService.handleRequest(account.getAccount(), account.getPassword(), request);
            log.info("Delete aliyun SMS template response: {}", response.getData());
            // Reply values are read as strings here, unlike the Object maps in create and query.
            final TypeReference<Map<String, String>> typeRef = new TypeReference<Map<String, String>>() {
            };
            final Map<String, String> responseMap = JSON.parseObject(response.getData(), typeRef);
            if (MapUtils.isEmpty(responseMap)) {
                throw new InvocationException("阿里云删除模版响应结果为空");
            }
            if (StringUtils.equals(responseMap.get(CODE), OK)) {
                result.setCode(ResponseCode.SUCCESS.getCode());
                result.setDesc(ResponseCode.SUCCESS.getDesc());
            } else {
                result.setCode(ResponseCode.FAIL.getCode());
                result.setDesc(responseMap.get(MESSAGE));
            }
        } catch (Exception ex) {
            // Any exception yields FAIL with its message rather than propagating.
            log.error("Failed to delete SMS template via aliyun", ex);
            result.setCode(ResponseCode.FAIL.getCode());
            result.setDesc(ex.getMessage());
        }
        return result;
    }
}

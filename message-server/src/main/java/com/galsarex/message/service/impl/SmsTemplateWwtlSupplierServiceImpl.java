/*
 * Manages SMS templates with the wwtl supplier over HTTP. create submits a template and records an
 * audit row; a scheduled job polls the supplier for the outcome of recent pending rows; delete
 * removes a template by its supplier code. Each request carries the account id, a random number, a
 * timestamp and an access key that WwtlUtils computes from them and the account password. Audit
 * rows, keyed by template code and supplier, hold the status strings auditing, audited,
 * audit_failed or create_failed. Supplier rejections and exceptions come back as a failed
 * BaseStatus or a log entry rather than being thrown.
 */
package com.galsarex.message.service.impl;

import com.galsarex.message.common.ResponseCode;
import com.galsarex.message.config.ApplicationProperties;
import com.galsarex.message.dao.SmsTemplateAuditDao;
import com.galsarex.message.dao.SmsTemplateDao;
import com.galsarex.message.entity.SmsSupplierAccount;
import com.galsarex.message.entity.SmsTemplate;
import com.galsarex.message.entity.SmsTemplateAudit;
import com.galsarex.message.exception.InvocationException;
import com.galsarex.message.service.RestTemplateService;
import com.galsarex.message.service.SmsSupplierAccountService;
import com.galsarex.message.service.SmsTemplateSupplierService;
import com.galsarex.message.utils.WwtlUtils;
import com.syletec.message.model.BaseStatus;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.ResponseEntity;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service("wwtlTemplate")
public class SmsTemplateWwtlSupplierServiceImpl implements SmsTemplateSupplierService {

    private static final Logger log = LoggerFactory.getLogger(SmsTemplateWwtlSupplierServiceImpl.class);
    /**
     * Numeric TempStatus values returned by the query endpoint; any other number leaves the audit
     * row's status as it was.
     */
    private static final int AUDITING = 1;
    private static final int AUDITED = 2;
    private static final int AUDIT_FAILED = 3;
    /**
     * Response keys and the Result value that counts as success; succ is the only success signal
     * checked.
     */
    private static final String RESULT = "Result";
    private static final String REASON = "Reason";
    private static final String RESULT_OK = "succ";
    /**
     * Matches a placeholder such as ${code} whose name is one or more word characters; a name
     * containing other characters, such as a hyphen, is left as literal text.
     */
    private static final Pattern TEMPLATE_PARAM_REGEX = Pattern.compile("\\$\\{[\\w]+}");

    @Resource
    private SmsTemplateDao smsTemplateDao;

    @Resource
    private SmsTemplateAuditDao smsTemplateAuditDao;

    @Resource
    private SmsSupplierAccountService smsSupplierAccountService;

    @Value("${wwtl.sms.template.add.domain}")
    private String smsTemplateAddDomain;

    @Value("${wwtl.sms.template.query.domain}")
    private String smsTemplateQueryDomain;

    @Value("${wwtl.sms.template.del.domain}")
    private String smsTemplateDelDomain;

    @Resource
    private ApplicationProperties applicationProperties;

    @Resource
    private RestTemplateService restTemplateService;

    /**
     * Refuses a code that already has an audited wwtl row, then converts placeholders, prefixes
     * the signature and posts to the add endpoint. It saves an audit row whether the supplier
     * accepts or rejects. An empty response or any exception returns FAIL with the exception
     * message and saves no row.
     */
    @Override
    public BaseStatus create(SmsTemplate domain, SmsSupplierAccount account) {
        BaseStatus result = new BaseStatus();
        try {
            // Only an audited row blocks; rows still auditing or failed let the template be
            // submitted again, and each call adds a new row.
            SmsTemplateAudit oldAudit = smsTemplateAuditDao.findOneBySupplierAndCodeAndStatus("wwtl", domain.getCode(), "audited");
            if (oldAudit != null) {
                result.setCode(ResponseCode.FAIL.getCode());
                result.setDesc("审核成功无法再次审核");
                return result;
            }

            long random = WwtlUtils.getRandom();
            long timestamp = WwtlUtils.getCurrentTime();
            String content = domain.getContent();
            // Replace each ${name} placeholder with a numbered {n} placeholder
            Matcher templateMatcher = TEMPLATE_PARAM_REGEX.matcher(content);
            int i = 1;
            // Example: "Hi ${name}, code ${code}, bye ${name}" becomes "Hi {1}, code {2}, bye
            // {1}". The third match is skipped because the first replace already turned both
            // ${name} into {1}.
            while (templateMatcher.find()) {
                // 同一个参数多次出现时使用同一个序号
                if (content.contains(templateMatcher.group(0))) {
                    content = content.replace(templateMatcher.group(0), "{" + i++ + "}");
                }
            }
            // Wraps the template's signature, or the configured default when it is blank, in 【】
            // before the content; for example, signature Demo gives 【Demo】Hi {1}.
            content = "【" + StringUtils.defaultIfBlank(domain.getSignature(), applicationProperties.getSms().getDefaultSignature()) + "】" + content;

            Map<String, Object> request = new HashMap<>(8);
            request.put("AccountId", account.getAccount());
            request.put("AccessKey", WwtlUtils.calcAddSmsTemplateSign(account.getAccount(), account.getPassword(), random, timestamp));
            request.put("Timestamp", timestamp);
            request.put("Random", random);
            request.put("Content", content);
            request.put("TempTitle", domain.getName());
            request.put("Callback", "");
            request.put("Remark", domain.getRemark());
            HttpEntity<Map<String, Object>> requestEntity = new HttpEntity<>(request);
            ResponseEntity<Map<String, String>> responseEntity = restTemplateService.handleRequest(smsTemplateAddDomain, requestEntity);
            // An empty or missing body is turned into an exception so that the catch reports it as
            // FAIL.
            if (MapUtils.isEmpty(responseEntity.getBody())) {
                throw new InvocationException("微网通联创建模版响应结果为空");
            }

            SmsTemplateAudit templateAudit = new SmsTemplateAudit();
            if (RESULT_OK.equals(responseEntity.getBody().get(RESULT))) {
                // The supplier's TempCode becomes the external code that updateAuditResult later
                // uses to query this template's status.
                templateAudit.setExternalCode(responseEntity.getBody().get("TempCode"));
                templateAudit.setStatus("auditing");
                result.setCode(ResponseCode.SUCCESS.getCode());
                result.setDesc(ResponseCode.SUCCESS.getDesc());
            } else {
                // A rejected submission is still recorded and the supplier's Reason goes back to
                // the caller. The row is never polled, because the scheduled job only picks up
                // auditing rows.
                templateAudit.setStatus("create_failed");
                log.error("Failed to add sms template via wwtl!");
                result.setCode(ResponseCode.FAIL.getCode());
                result.setDesc(responseEntity.getBody().get(REASON));
            }
            templateAudit.setCode(domain.getCode());
            templateAudit.setSupplier("wwtl");
            // The raw Result value is stored in both branches, so a failed row keeps what the
            // supplier actually answered.
            templateAudit.setAuditResult(responseEntity.getBody().get(RESULT));
            smsTemplateAuditDao.save(templateAudit);
        } catch (Exception ex) {
            log.error("Failed to add SMS template via wwtl", ex);
            result.setCode(ResponseCode.FAIL.getCode());
            result.setDesc(ex.getMessage());
        }
        return result;
    }


    /**
     * Runs at minutes 0, 25 and 50 of each hour. It only checks rows still auditing and created
     * within the last 24 hours, so older pending rows are no longer polled.
     */
    @Scheduled(cron = "0 0/25 * * * ?")
    public void updateAuditResults() {
        log.info("Updating wwtl SMS template audit results periodically");
        List<SmsTemplateAudit> domains = smsTemplateAuditDao.findBySupplierAndStatusAndCreateTimeGreaterThanEqual("wwtl", "auditing", Instant.now().minus(24, ChronoUnit.HOURS));
        if (CollectionUtils.isEmpty(domains)) {
            return;
        }
        // updateAuditResult catches its own exceptions, so one failing row does not stop the
        // remaining rows from being checked.
        domains.forEach(this::updateAuditResult);
    }

    /**
     * Finds the template and its wwtl account by appId and tenantId, then queries the supplier
     * with the stored external code. It saves the updated audit row and recomputes the template's
     * audited flag. A missing template or account, or a TempStatus that is not a number, throws
     * inside the try and is only logged.
     */
    @Override
    public void updateAuditResult(SmsTemplateAudit templateAudit) {
        try {
            SmsTemplate domain = smsTemplateDao.findByCode(templateAudit.getCode());
            SmsSupplierAccount account = smsSupplierAccountService.getAccount("wwtl", domain.getAppId(), domain.getTenantId());
            Objects.requireNonNull(account, "No account associated with the supplier, appId and tenantId!");

            long random = WwtlUtils.getRandom();
            long timestamp = WwtlUtils.getCurrentTime();
            Map<String, Object> request = new HashMap<>(8);
            request.put("AccountId", account.getAccount());
            request.put("AccessKey", WwtlUtils.calcQuerySmsTemplateSign(account.getAccount(), account.getPassword(), templateAudit.getExternalCode(), random, timestamp));
            request.put("Timestamp", timestamp);
            request.put("Random", random);
            request.put("TempCode", templateAudit.getExternalCode());
            HttpEntity<Map<String, Object>> requestEntity = new HttpEntity<>(request);
            ResponseEntity<Map<String, String>> responseEntity = restTemplateService.handleRequest(smsTemplateQueryDomain, requestEntity);
            if (MapUtils.isEmpty(responseEntity.getBody())) {
                throw new InvocationException("微网通联查询模版响应结果为空");
            }

            if (RESULT_OK.equals(responseEntity.getBody().get(RESULT))) {
                // 1 keeps auditing, 2 sets audited and 3 sets audit_failed. When Result is not
                // succ the status is unchanged, so the row is polled again on the next run.
                Integer templateStatus = Integer.valueOf(responseEntity.getBody().get("TempStatus"));
                if (templateStatus.equals(AUDITING)) {
                    templateAudit.setStatus("auditing");
                } else if (templateStatus.equals(AUDITED)) {
                    templateAudit.setStatus("audited");
                } else if (templateStatus.equals(AUDIT_FAILED)) {
                    templateAudit.setStatus("audit_failed");
                }
            }
            // Reason and Result are copied even when the query itself failed, so the row shows the
            // latest supplier answer.
            if (responseEntity.getBody().containsKey(REASON)) {
                templateAudit.setAuditReason(responseEntity.getBody().get(REASON));
            }
            if (responseEntity.getBody().containsKey(RESULT)) {
                templateAudit.setAuditResult(responseEntity.getBody().get(RESULT));
            }
            smsTemplateAuditDao.save(templateAudit);

            // The template counts as audited only when every supplier has an audited record
            Map<String, List<SmsTemplateAudit>> auditsPerSupplier = smsTemplateAuditDao.findByCode(templateAudit.getCode()).stream().collect(Collectors.groupingBy(SmsTemplateAudit::getSupplier));
            boolean audited = true;
            for (Map.Entry<String, List<SmsTemplateAudit>> entry : auditsPerSupplier.entrySet()) {
                if (entry.getValue().stream().noneMatch(audit -> "audited".equals(audit.getStatus()))) {
                    audited = false;
                    break;
                }
            }

            // The template flag is only ever set to true here and never cleared, even if a later
            // row fails.
            if (audited) {
                domain.setAudited(true);
                smsTemplateDao.save(domain);
            }
        } catch (Exception ex) {
            log.error("Failed to request querying SMS template via wwtl", ex);
        }
    }

    /**
     * Posts the code as TempCode to the delete endpoint and maps Result succ to SUCCESS; anything
     * else gives FAIL with the supplier's Reason. Local template and audit rows are not changed
     * here.
     */
    @Override
    public BaseStatus delete(String code, SmsSupplierAccount account) {
        BaseStatus result = new BaseStatus();
        try {
            long random = WwtlUtils.getRandom();
            long timestamp = WwtlUtils.getCurrentTime();
            Map<String, Object> request = new HashMap<>(8);
            request.put("AccountId", account.getAccount());
            request.put("AccessKey", WwtlUtils.calcAddSmsTemplateSign(account.getAccount(), account.getPassword(), random, timestamp));
            request.put("Timestamp", timestamp);
            request.put("Random", random);
            request.put("TempCode", code);
            HttpEntity<Map<String, Object>> requestEntity = new HttpEntity<>(request);
            ResponseEntity<Map<String, String>> responseEntity = restTemplateService.handleRequest(smsTemplateDelDomain, requestEntity);
            if (MapUtils.isEmpty(responseEntity.getBody())) {
                throw new InvocationException("微网通联删除模版响应结果为空");
            }

            // The full response is logged before mapping, since a failure reports only Reason to
            // the caller.
            log.info("Delete wwtl SMS template response: {}", responseEntity.getBody());
            if (RESULT_OK.equals(responseEntity.getBody().get(RESULT))) {
                result.setCode(ResponseCode.SUCCESS.getCode());
                result.setDesc(ResponseCode.SUCCESS.getDesc());
            } else {
                result.setCode(ResponseCode.FAIL.getCode());
                result.setDesc(responseEntity.getBody().get(REASON));
            }
        } catch (Exception ex) {
            log.error("Failed to request deleting SMS template via wwtl", ex);
            result.setCode(ResponseCode.FAIL.getCode());
            result.setDesc(ex.getMessage());
        }

        return result;
    }
}

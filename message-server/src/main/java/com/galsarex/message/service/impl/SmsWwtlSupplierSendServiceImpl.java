/*
 * Sends one SMS through the wwtl supplier, either as free text or through a supplier template, and
 * records the outcome on the given send record. send picks the path by whether templateParam is
 * empty. Both paths sign the request through WwtlUtils, post it and pass the response to
 * handleResponse, which sets the send code, message, supplier message id and status. Both paths
 * save the record with a fresh update time whether the call succeeded, was rejected or threw, and
 * return true only when the send code ends up OK.
 */
package com.galsarex.message.service.impl;

import com.alibaba.fastjson.JSONObject;
import com.galsarex.message.common.SmsSendStatus;
import com.galsarex.message.config.ApplicationProperties;
import com.galsarex.message.dao.SmsSendRecordDao;
import com.galsarex.message.entity.SmsSendRecord;
import com.galsarex.message.entity.SmsSupplierAccount;
import com.galsarex.message.exception.InvocationException;
import com.galsarex.message.service.RestTemplateService;
import com.galsarex.message.service.SmsSupplierSendService;
import com.galsarex.message.utils.WwtlUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;

@Service("wwtlSupplier")
public class SmsWwtlSupplierSendServiceImpl implements SmsSupplierSendService {

    private static final Logger log = LoggerFactory.getLogger(SmsWwtlSupplierSendServiceImpl.class);
    private static final String RESULT = "Result";
    /**
     * OK is the send code this service stores on success; succ is the value the supplier returns
     * in Result.
     */
    private static final String OK = "OK";
    private static final String REASON = "Reason";
    private static final String MSG_ID = "MsgId";
    private static final String SUCC = "succ";

    @Value("${wwtl.sms.send.by.content.domain}")
    private String smsByContentDomain;

    @Value("${wwtl.sms.send.by.template.domain}")
    private String smsByTemplateDomain;

    @Resource
    private SmsSendRecordDao smsSendRecordDao;

    @Resource
    private RestTemplateService restTemplateService;

    @Resource
    private ApplicationProperties applicationProperties;

    /**
     * signature is used only on the content path and externalCode only on the template path; null
     * and "" templateParam both choose the content path.
     */
    @Override
    public boolean send(SmsSendRecord smsSendRecord, SmsSupplierAccount account, String externalCode, String mobile, String templateParam, String signature) {
        if (StringUtils.isEmpty(templateParam)) {
            return sendByContent(smsSendRecord, account, mobile, signature);
        } else {
            return sendByTemplate(smsSendRecord, account, mobile, externalCode, templateParam);
        }
    }

    private boolean sendByContent(SmsSendRecord smsSendRecord, SmsSupplierAccount account, String mobile, String signature) {
        try {
            long random = WwtlUtils.getRandom();
            long timestamp = WwtlUtils.getCurrentTime();
            // For example, a blank signature with default Demo and content Hello gives
            // 【Demo】Hello.
            String content = "【" + StringUtils.defaultIfBlank(signature, applicationProperties.getSms().getDefaultSignature()) + "】" + smsSendRecord.getContent();

            Map<String, Object> request = new HashMap<>(16);
            request.put("AccountId", account.getAccount());
            request.put("AccessKey", WwtlUtils.calcSendSmsSign(account.getAccount(), mobile, account.getPassword(), random, timestamp));
            request.put("Timestamp", timestamp);
            // ExtendNo, SendTime and OutId are always sent empty, and ProductId becomes empty text
            // when the account has none.
            request.put("ExtendNo", "");
            request.put("Random", random);
            request.put("ProductId", StringUtils.defaultString(account.getProductId()));
            request.put("PhoneNos", mobile);
            request.put("Content", content);
            request.put("SendTime", "");
            request.put("OutId", "");
            HttpEntity<Map<String, Object>> requestEntity = new HttpEntity<>(request);

            log.info("Sending sms by content via wwtl with account: {}, productId: {}, mobile: {}, content: {}", account.getAccount(), StringUtils.defaultString(account.getProductId()), mobile, content);
            ResponseEntity<Map<String, String>> responseEntity = restTemplateService.handleRequest(smsByContentDomain, requestEntity);
            log.info("Sent sms by content via wwtl with response: {}", responseEntity.getBody());
            this.handleResponse(smsSendRecord, responseEntity);
        } catch (Exception ex) {
            log.error("Failed to send sms by content via wwtl!", ex);
            smsSendRecord.setMessage(ex.getMessage());
            smsSendRecord.setStatus(SmsSendStatus.SEND_FAIL);
            return false;
        } finally {
            // Runs even after the catch has chosen to return false, so a failed call is still
            // saved with the exception message and SEND_FAIL.
            smsSendRecord.setUpdateTime(new Date());
            smsSendRecordDao.save(smsSendRecord);
        }

        // Success depends on the send code that handleResponse wrote, not only on the absence of
        // an exception.
        return StringUtils.equals(smsSendRecord.getSendCode(), OK);
    }

    private boolean sendByTemplate(SmsSendRecord smsSendRecord, SmsSupplierAccount account, String mobile, String externalCode, String templateParam) {
        try {
            long random = WwtlUtils.getRandom();
            long timestamp = WwtlUtils.getCurrentTime();
            // templateParam must be a JSON object. LinkedHashMap keeps its keys in the order they
            // appear, so {"user":"A","code":"42"} sends values [A, 42] in that order. Invalid JSON
            // throws and is recorded as SEND_FAIL.
            Map<String, String> map = JSONObject.parseObject(templateParam, LinkedHashMap.class);

            Map<String, Object> request = new HashMap<>(16);
            request.put("AccountId", account.getAccount());
            request.put("AccessKey", WwtlUtils.calcSendTemplateSmsSign(account.getAccount(), mobile, account.getPassword(), externalCode, random, timestamp));
            request.put("Timestamp", timestamp);
            request.put("ExtendNo", "");
            request.put("Random", random);
            request.put("ProductId", StringUtils.defaultString(account.getProductId()));
            request.put("TempCode", externalCode);
            request.put("PhoneNos", mobile);
            request.put("TempParams", map.values());
            request.put("SendTime", "");
            request.put("OutId", "");
            HttpEntity<Map<String, Object>> requestEntity = new HttpEntity<>(request);
            log.info("Sending sms by template via wwtl with account: {}, productId: {}, mobile: {}, templateCode: {}, templateParam: {}", account.getAccount(), StringUtils.defaultString(account.getProductId()), mobile, externalCode, map.values());
            ResponseEntity<Map<String, String>> responseEntity = restTemplateService.handleRequest(smsByTemplateDomain, requestEntity);
            log.info("Sent sms by template via wwtl with response: {}", responseEntity.getBody());
            this.handleResponse(smsSendRecord, responseEntity);
        } catch (Exception ex) {
            log.error("Failed to send sms by template via wwtl!", ex);
            smsSendRecord.setMessage(ex.getMessage());
            smsSendRecord.setStatus(SmsSendStatus.SEND_FAIL);
            return false;
        } finally {
            smsSendRecord.setUpdateTime(new Date());
            smsSendRecordDao.save(smsSendRecord);
        }

        return StringUtils.equals(smsSendRecord.getSendCode(), OK);
    }

    /**
     * Copies the supplier's outcome onto the record without saving it; the caller's finally block
     * persists it. An empty body throws so that the caller records SEND_FAIL.
     */
    private void handleResponse(SmsSendRecord smsSendRecord, ResponseEntity<Map<String, String>> responseEntity) {
        if (MapUtils.isEmpty(responseEntity.getBody())) {
            throw new InvocationException("微网通联发送短信响应结果为空");
        }

        // Result succ becomes OK and any other Result is kept raw as the send code. A missing
        // Result leaves the record's earlier send code in place, and that value then decides the
        // status below.
        if (responseEntity.getBody().containsKey(RESULT)) {
            if (SUCC.equals(responseEntity.getBody().get(RESULT))) {
                smsSendRecord.setSendCode(OK);
            } else {
                smsSendRecord.setSendCode(responseEntity.getBody().get(RESULT));
            }
        }
        // Reason overwrites any earlier message on the record, on success as well as failure.
        if (responseEntity.getBody().containsKey(REASON)) {
            smsSendRecord.setMessage(responseEntity.getBody().get(REASON));
        }
        // MsgId is the supplier's id for this send, kept as the send request id.
        if (responseEntity.getBody().containsKey(MSG_ID)) {
            smsSendRecord.setSendRequestId(responseEntity.getBody().get(MSG_ID));
        }
        if (StringUtils.equals(smsSendRecord.getSendCode(), OK)) {
            smsSendRecord.setStatus(SmsSendStatus.SEND_SUCCESS);
        } else {
            smsSendRecord.setStatus(SmsSendStatus.SEND_FAIL);
        }
    }
}

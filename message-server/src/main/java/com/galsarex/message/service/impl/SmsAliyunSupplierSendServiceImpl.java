/*
 * Sends one templated SMS through the Aliyun SendSms action and records the outcome on the given
 * SmsSendRecord. The method builds the request, counts the attempt in a Micrometer counter, calls
 * AliyunSmsService with the account's credentials, and parses the JSON reply into a string map.
 * The reply's Code, Message, RequestId and BizId are copied onto the record. The record is saved
 * in every path, including failures.
 */
package com.galsarex.message.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.aliyuncs.CommonRequest;
import com.aliyuncs.CommonResponse;
import com.aliyuncs.http.MethodType;
import com.galsarex.message.common.SmsSendStatus;
import com.galsarex.message.config.ApplicationProperties;
import com.galsarex.message.dao.SmsSendRecordDao;
import com.galsarex.message.entity.SmsSendRecord;
import com.galsarex.message.entity.SmsSupplierAccount;
import com.galsarex.message.exception.InvocationException;
import com.galsarex.message.service.AliyunSmsService;
import com.galsarex.message.service.SmsSupplierSendService;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.Metrics;

import java.util.Date;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service(value = "aliyunSupplier")
public class SmsAliyunSupplierSendServiceImpl implements SmsSupplierSendService {

    private static final Logger log = LoggerFactory.getLogger(SmsAliyunSupplierSendServiceImpl.class);

    private static final String OK = "OK";

    @Value("${ali.sms.domain}")
    private String smsDomain;

    @Resource
    private SmsSendRecordDao smsSendRecordDao;
    @Resource
    private AliyunSmsService aliyunSmsService;
    @Resource
    private ApplicationProperties applicationProperties;

    @Override
    public boolean send(SmsSendRecord smsSendRecord,
                        SmsSupplierAccount account,
                        String externalCode,
                        String mobile,
                        String templateParam,
                        String signature) {

        CommonRequest request = new CommonRequest();
        request.setMethod(MethodType.POST);
        request.setDomain(smsDomain);
        request.setVersion(account.getSmsVersion());
        request.setAction("SendSms");
        request.putQueryParameter("PhoneNumbers", mobile);
        // A blank or null signature falls back to the configured default signature.
        String smsSignature = StringUtils.defaultIfBlank(signature, applicationProperties.getSms().getDefaultSignature());
        request.putQueryParameter("SignName", smsSignature);
        request.putQueryParameter("TemplateCode", externalCode);
        request.putQueryParameter("TemplateParam", templateParam);

        try {
            // The counter is created inside the try block, so a failure while building it is also
            // recorded as a send failure. Its tags split the totals by tenant, template code,
            // domain and API version.
            Counter requestCounter = Metrics.counter("tower.message.job.sms.total",
                    "tenantId", smsSendRecord.getTenantId() + "",
                    "templateCode", externalCode,
                    "aliSmsDomain", StringUtils.defaultString(smsDomain),
                    "aliSmsVersion", account.getSmsVersion()
            );
            requestCounter.increment();

            log.info("Sending sms via aliyun with account: {}, mobile: {}, signature: {}, templateCode: {}, templateParam: {}", account.getAccount(), mobile, smsSignature, externalCode, templateParam);
            CommonResponse response = aliyunSmsService.handleRequest(account.getAccount(), account.getPassword(), request);
            log.info("Sent sms via aliyun with response: {}", response.getData());

            TypeReference<Map<String, String>> typeRef = new TypeReference<Map<String, String>>() {};
            Map<String, String> smsDataMap = JSON.parseObject(response.getData(), typeRef);
            // An empty or unparseable-to-empty reply is turned into an exception, so the catch
            // block marks the record as failed.
            if (MapUtils.isEmpty(smsDataMap)) {
                throw new InvocationException("阿里云短信响应结果为空");
            }

            smsSendRecord.setSendCode(smsDataMap.get("Code"));
            smsSendRecord.setMessage(smsDataMap.get("Message"));
            smsSendRecord.setSendRequestId(smsDataMap.get("RequestId"));
            smsSendRecord.setSendBizId(smsDataMap.get("BizId"));
            // Only the exact code "OK" counts as success. Any other code, including a missing one,
            // marks the record SEND_FAIL while keeping the supplier's message.
            if (StringUtils.equals(smsSendRecord.getSendCode(), OK)) {
                smsSendRecord.setStatus(SmsSendStatus.SEND_SUCCESS);
            } else {
                smsSendRecord.setStatus(SmsSendStatus.SEND_FAIL);
            }
        } catch (Exception ex) {
            log.error("Failed to send sms by template via aliyun!", ex);
            smsSendRecord.setMessage(ex.getMessage());
            smsSendRecord.setStatus(SmsSendStatus.SEND_FAIL);
            return false;
        } finally {
            // Runs after both the normal path and the catch, so the update time and status are
            // saved whether the send succeeded or not.
            smsSendRecord.setUpdateTime(new Date());
            smsSendRecordDao.save(smsSendRecord);
        }

        // The result is read back from the record. A reply without a Code field therefore returns
        // false even though no exception was thrown.
        return StringUtils.equals(smsSendRecord.getSendCode(), OK);
    }
}

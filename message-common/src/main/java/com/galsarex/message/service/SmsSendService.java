/*
 * Sends SMS through the Alibaba Cloud SendSms API and records the outcome on a send record. send
 * is the general entry: it stores a record with the template parameter JSON as content and then
 * calls sendSms, which SmsAuthCodeService also calls directly. sendSms copies Code, Message,
 * RequestId and BizId from the reply onto the record, sets status 2 when Code is OK and 3
 * otherwise, and saves it; the BizId is what the delivery callback later matches on. When the mock
 * property is "true", a fake OK reply replaces the remote call.
 */
package com.galsarex.message.service;

import com.aliyuncs.CommonRequest;
import com.aliyuncs.CommonResponse;
import com.aliyuncs.DefaultAcsClient;
import com.aliyuncs.IAcsClient;
import com.aliyuncs.exceptions.ClientException;
import com.aliyuncs.exceptions.ServerException;
import com.aliyuncs.http.HttpResponse;
import com.aliyuncs.http.MethodType;
import com.aliyuncs.profile.DefaultProfile;
import com.galsarex.message.dao.SmsSendRecordDao;
import com.galsarex.message.entity.SmsSendRecord;
import com.galsarex.message.utils.JsonUtils;
import com.galsarex.message.utils.UUIDUtils;
import com.syletec.message.model.SmsMessageReq;

import java.util.Date;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * 短信-系统消息给人的接口
 */
@Service
public class SmsSendService {

    private static final Logger log = LoggerFactory.getLogger(SmsSendService.class);

    @Value("${mock}")
    private String mock;

    @Value("${ali.sms.domain}")
    private String aliSmsDomain;

    @Value("${ali.accessKeyId}")
    private String accessKeyId;

    @Value("${ali.accessKeySecret}")
    private String accessKeySecret;

    @Value("${ali.sms.version}")
    private String aliSmsVersion;

    @Value("${ali.sms.signName}")
    private String aliSmsSignName;

    @Value("${ali.sms.authTemplateCode}")
    private String aliSmsTemplateCode;


    @Resource
    private SmsSendRecordService smsSendRecordService;

    @Resource
    private SmsSendRecordDao smsSendRecordDao;

    /**
     * 发送接口
     * @param smsMessageReq
     * @return
     */
    public boolean send(SmsMessageReq smsMessageReq) {
        // Same template fallback as the auth-code path: the configured code is used unless the
        // request names a non-blank one.
        String templateCode = aliSmsTemplateCode;
        if (StringUtils.isNotBlank(smsMessageReq.getTemplateCode())) {
            templateCode = smsMessageReq.getTemplateCode();
        }

        // The record is saved at status 1 before the remote call, so it exists even if sending
        // throws.
        SmsSendRecord smsSendRecord = smsSendRecordService.insertSendRecord(smsMessageReq.getTenantId(), smsMessageReq.getMobile(), templateCode, smsMessageReq.getTemplateParamJson());
        return sendSms(smsMessageReq.getMobile(), smsSendRecord, smsMessageReq.getTemplateParamJson(), smsMessageReq.getSignName());
    }

    public boolean sendSms(String phone, SmsSendRecord smsSendRecord, String templateParam, String signName) {
        // A new profile and client are built on every call from the configured key pair.
        DefaultProfile profile = DefaultProfile.getProfile("default", accessKeyId, accessKeySecret);
        IAcsClient client = new DefaultAcsClient(profile);
        CommonRequest request = new CommonRequest();
        request.setMethod(MethodType.POST);
        request.setDomain(aliSmsDomain);
        request.setVersion(aliSmsVersion);
        request.setAction("SendSms");
        // 接收短信的手机号码
        request.putQueryParameter("PhoneNumbers", phone);
        // 短信签名名称
        String smsSignName = aliSmsSignName;
        // A non-empty signName from the caller overrides the configured signature.
        if (StringUtils.isNotEmpty(signName)) {
            smsSignName = signName;
        }
        log.info("smsSignName:{}", smsSignName);
        request.putQueryParameter("SignName", smsSignName);
        // 短信模板ID
        request.putQueryParameter("TemplateCode", smsSendRecord.getTemplateCode());
        // 短信模板变量对应的实际值，JSON格式
        request.putQueryParameter("TemplateParam", templateParam);
        try {
            CommonResponse response = null;
            // 方便本地测试，动态配置是否mock。
            if ("true".equals(mock)) {
                log.info("mock短信发送");
                // The mock reply carries random RequestId and BizId values and Code OK, so the
                // record ends at status 2 without contacting the provider.
                response = new CommonResponse();
                String requestId = UUIDUtils.randomUUID();
                String bizId = UUIDUtils.randomUUID();
                response.setData("{\"Message\":\"OK\",\"RequestId\":\"" + requestId + "\",\"BizId\":\"" + bizId + "\",\"Code\":\"OK\"}");
                response.setHttpStatus(200);
                response.setHttpResponse(new HttpResponse());
            } else {
                log.info("短信发送");
                response = client.getCommonResponse(request);
            }
            // { "Message":"OK", "RequestId":"FB1013CA-ABAB-4AD8-A951-087C3FC4FAE3", "BizId":"507511121424452335^0", "Code":"OK" }
            log.info("send sms,phone=={},responseData=={}", phone, response.getData());

            // A reply without one of these keys leaves the matching record field null, and a
            // missing Code gives status 3.
            Map smsDataMap = JsonUtils.json2map(response.getData());
            smsSendRecord.setSendCode((String) smsDataMap.get("Code"));
            smsSendRecord.setMessage((String) smsDataMap.get("Message"));
            smsSendRecord.setSendRequestId((String) smsDataMap.get("RequestId"));
            smsSendRecord.setSendBizId((String) smsDataMap.get("BizId"));

            if (StringUtils.equals(smsSendRecord.getSendCode(), "OK")) {
                smsSendRecord.setStatus(2);
            } else {
                smsSendRecord.setStatus(3);
            }
            smsSendRecord.setUpdateTime(new Date());
            smsSendRecordDao.save(smsSendRecord);
            // True only when the provider's Code is exactly OK.
            return StringUtils.equals(smsSendRecord.getSendCode(), "OK");
        } catch (ServerException e) {
            log.error("发送短信出现服务器异常", e);
            return false;
        } catch (ClientException e) {
            log.error("发送短信出现客服端异常", e);
            return false;
        }
    }

}

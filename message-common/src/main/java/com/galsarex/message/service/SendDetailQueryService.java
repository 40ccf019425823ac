/*
 * Fetches one SMS's delivery status from the Aliyun SMS API and feeds a final result to
 * SmsSendRecordService. query sends a QuerySendDetails request for a phone number, send date and
 * business id, parses the JSON reply into a map and passes it to extractData. extractData turns
 * the first detail row into an SmsCallbackReq, or null while delivery is pending or the status is
 * unknown, in which case nothing is processed. Every failure is logged and swallowed, so callers
 * never see an exception.
 */
package com.galsarex.message.service;

import com.aliyuncs.CommonRequest;
import com.aliyuncs.CommonResponse;
import com.aliyuncs.DefaultAcsClient;
import com.aliyuncs.IAcsClient;
import com.aliyuncs.exceptions.ClientException;
import com.aliyuncs.exceptions.ServerException;
import com.aliyuncs.http.MethodType;
import com.aliyuncs.profile.DefaultProfile;
import com.galsarex.message.dto.SmsCallbackReq;
import com.galsarex.message.utils.JsonUtils;

import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class SendDetailQueryService {

    private static final Logger log = LoggerFactory.getLogger(SendDetailQueryService.class);

    // 阿里accessKeyId
    @Value("${ali.accessKeyId}")
    private String accessKeyId;
    // 阿里accessKeySecret
    @Value("${ali.accessKeySecret}")
    private String accessKeySecret;

    @Resource
    private SmsSendRecordService smsSendRecordService;

    /*
     * 查询短信发送记录详情
     * 调用阿里云接口返回的短信发送记录
     */
    public void query(String phone, String sendDate, String bizId) {

        // A new client is built from the configured key pair on each call.
        DefaultProfile profile = DefaultProfile.getProfile("default", accessKeyId, accessKeySecret);
        IAcsClient client = new DefaultAcsClient(profile);

        CommonRequest request = new CommonRequest();
        request.setMethod(MethodType.POST);
        request.setDomain("dysmsapi.aliyuncs.com");
        request.setVersion("2017-05-25");
        request.setAction("QuerySendDetails");
        request.putQueryParameter("PhoneNumber", phone);
        request.putQueryParameter("SendDate", sendDate);
        // Only the first page of up to 10 detail rows is requested, and extractData reads just the
        // first row.
        request.putQueryParameter("PageSize", "10");
        request.putQueryParameter("CurrentPage", "1");
        request.putQueryParameter("BizId", bizId);
        // Network, parse and callback errors all end in a log line; the method returns normally in
        // every case.
        try {
            CommonResponse response = client.getCommonResponse(request);
            if (log.isDebugEnabled()) {
                log.debug(response.getData());
            }
            // 从返回的data中提取SmsCallbackReq
            Map smsDataMap = JsonUtils.json2map(response.getData());
            SmsCallbackReq smsCallbackReq = this.extractData(bizId, smsDataMap);
            if (smsCallbackReq == null) {
                if (log.isDebugEnabled()) {
                    log.debug("没有查询到发送记录，忽略。bizId=={}", bizId);
                }
                return;
            } else {
                smsSendRecordService.callbackProcess(smsCallbackReq);
            }
        } catch (ServerException e) {
            log.error("查看短信发送记录出现服务器异常,bizId==" + bizId, e);
        } catch (ClientException e) {
            log.error("查看短信发送记录出现客服端异常,bizId==" + bizId, e);
        } catch (Exception e) {
            log.error("查看短信发送记录出现异常,bizId==" + bizId, e);
        }
    }

    /**
     * Maps the first detail row's fields onto the callback request and uses SendStatus to decide
     * whether there is a final result.
     */
    public SmsCallbackReq extractData(String bizId, Map smsDataMap) {
        SmsCallbackReq smsCallbackReq = new SmsCallbackReq();
        // 发送状态
        Integer sendStatus = null;
        // 提取SmsSendDetailDTO
        Map smsSendDetailDTOs = (Map) smsDataMap.get("SmsSendDetailDTOs");
        List list = (List) smsSendDetailDTOs.get("SmsSendDetailDTO");
        if (list != null && !list.isEmpty()) {
            //只取第一个
            Map smsSendDetailDTO = (Map) list.get(0);
            smsCallbackReq.setErr_code((String) smsSendDetailDTO.get("ErrCode"));
            smsCallbackReq.setOut_id((String) smsSendDetailDTO.get("OutId"));
            smsCallbackReq.setPhone_number((String) smsSendDetailDTO.get("PhoneNum"));
            smsCallbackReq.setReport_time((String) smsSendDetailDTO.get("ReceiveDate"));
            smsCallbackReq.setSend_time((String) smsSendDetailDTO.get("SendDate"));
            sendStatus = (Integer) smsSendDetailDTO.get("SendStatus");
        }
        /*
         1为等待回执
         2为发送失败
         3为发送成功
         */
        if (sendStatus == null || sendStatus.longValue() == 0) {
            // No detail rows, or a status of 0, give null.
            return null;
        }
        // Status 1 still awaits a receipt and gives null; 2 marks failure and 3 success; any other
        // value gives null.
        if (sendStatus == 1) {
            return null;
        } else if (sendStatus == 2) {
            smsCallbackReq.setSuccess(false);
        } else if (sendStatus == 3) {
            smsCallbackReq.setSuccess(true);
        } else {
            return null;
        }
        // TotalCount is converted to a string, so a count of 1 becomes "1".
        smsCallbackReq.setSms_size((Integer) smsDataMap.get("TotalCount") + "");
        smsCallbackReq.setBiz_id(bizId);
        return smsCallbackReq;
    }
}

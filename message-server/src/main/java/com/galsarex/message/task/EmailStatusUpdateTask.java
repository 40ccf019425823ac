/*
 * Scheduled job that drains email delivery notifications from an MNS queue and marks the matching
 * email send records as failed. Each run pops up to 11 messages and splits each key=value&... body
 * with getParamMap. X-Notify-Message-ID carries the record id and a profile joined by '#'. Only
 * messages whose profile equals ali.email.profile update a record and are deleted; others are left
 * untouched on the queue.
 */
package com.galsarex.message.task;

import com.aliyun.mns.client.CloudQueue;
import com.aliyun.mns.client.MNSClient;
import com.aliyun.mns.model.Message;
import com.galsarex.message.common.AliEmailSendStatus;
import com.galsarex.message.common.EmailSendStatus;
import com.galsarex.message.dao.EmailSendRecordDao;
import com.galsarex.message.entity.EmailSendRecord;
import com.galsarex.message.service.EmailSendRecordService;
import com.xxl.job.core.biz.model.ReturnT;
import com.xxl.job.core.handler.IJobHandler;
import com.xxl.job.core.handler.annotation.JobHandler;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.Metrics;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;

@Configuration
@JobHandler("emailStatusUpdateJob")
public class EmailStatusUpdateTask extends IJobHandler {
    private static final Logger log = LoggerFactory.getLogger(EmailStatusUpdateTask.class);

    @Autowired
    private MNSClient client;
    @Value("${ali.email.queue}")
    private String queueName;
    @Autowired
    private EmailSendRecordService emailSendRecordService;
    @Value("${ali.email.profile}")
    private String ALIDM_ACTIVE_PROFILE;
    @Autowired
    private EmailSendRecordDao emailSendRecordDao;

    //key-value 切割
    public static Map<String, String> getParamMap(String messageBodyAsRawString) {
        String[] paramArr = messageBodyAsRawString.split("&");
        Map<String, String> map = new HashMap<>(paramArr.length);
        for (String param : paramArr) {
            String[] paramKV = param.split("=");
            // 部分参数值带有“=”符号
            if (paramKV.length == 2) {
                map.put(paramKV[0], paramKV[1]);
            } else {
                map.put(paramKV[0], param.substring(param.indexOf("=") + 1));
            }
        }
        return map;
    }

    public ReturnT<String> execute(String param) throws Exception {
        ReturnT<String> returnT = new ReturnT<>(ReturnT.SUCCESS_CODE, null);
        CloudQueue queue = client.getQueueRef(queueName);
        // i runs from 0 to 10, so at most 11 pops happen per run; a null pop is skipped and the
        // loop carries on.
        for (int i = 0; i <= 10; i++) {
            Message popMsg = queue.popMessage();
            if (popMsg != null) {
                log.info("message bodyAsRawString:{}", popMsg.getMessageBodyAsRawString() );
                Map<String, String> paramMap = getParamMap(popMsg.getMessageBodyAsRawString());
                returnT.setMsg(popMsg.getMessageBodyAsRawString() );

                //1、获取 X-Notify-Message-ID #分割
                String headMessage = paramMap.get("X-Notify-Message-ID");
                // The header must split on '#' into at least two parts, e.g. '123#prod' gives
                // messageId '123' and profile 'prod'. Otherwise the message is deleted and the run
                // returns FAIL at once, skipping the remaining pops.
                if (headMessage == null || headMessage.split("#").length < 2
                        || headMessage.split("#")[0] == null
                        || headMessage.split("#")[1] == null) {
                    log.error("X-Notify-Message-ID *error:{}", headMessage);
                    returnT = new ReturnT<>(ReturnT.FAIL_CODE, null);
                    queue.deleteMessage(popMsg.getReceiptHandle());
                    return returnT;
                }
                String messageId = headMessage.split("#")[0];
                String profile = headMessage.split("#")[1];
                log.info("current_profile: {}", profile);
                log.info("ALIDM_ACTIVE_PROFILE: {}", ALIDM_ACTIVE_PROFILE);
                if (ALIDM_ACTIVE_PROFILE.equals(profile)) {
                    try {
                        String status = paramMap.get("status");
                        String errMsg = paramMap.get("err_msg");
                        log.info("try_to_update_email_status");
                        // Counts every processed notification, tagged with its status and with how
                        // many times it has been dequeued.
                        Counter requestCounter = Metrics.counter("tower.message.job.email.fail.total",
                                "status", status,
                                "dequeueCount", popMsg.getDequeueCount().toString());
                        requestCounter.increment();
                        Integer value = Integer.parseInt(status);
                        String desc = AliEmailSendStatus.fromValue(value).getDesc();
                        // The remark is the status description in brackets followed by err_msg,
                        // e.g. '[desc]timeout'; a missing err_msg appends 'null'.
                        String remark = "[" + desc + "]" + errMsg;

                        //更新emailsendrecord
                        Long id = Long.parseLong(messageId);
                        EmailSendRecord emailSendRecord = emailSendRecordDao.getOne(id);
                        if (null != emailSendRecord.getId()) {
                            // The record is set to SEND_FAIL whatever the status value is.
                            emailSendRecord.setStatus(EmailSendStatus.SEND_FAIL);
                            emailSendRecord.setRemark(remark);
                            emailSendRecord.setUpdateTime(new Date());
                            log.info("update_email_status:{}", emailSendRecord.toString());
                            emailSendRecordDao.save(emailSendRecord);
                        }
                    } catch (Exception e) {
                        log.error("message error:{}", e);
                        // A failure in parsing, lookup or save turns the result to FAIL for the
                        // rest of this run, since later iterations only change its message.
                        returnT = new ReturnT<>(ReturnT.FAIL_CODE, null);
                    } finally {
                        // Deleting in finally removes a matching-profile message whether the
                        // update succeeded or threw.
                        queue.deleteMessage(popMsg.getReceiptHandle());
                    }
                }
            }
        }
        return returnT;
    }
}

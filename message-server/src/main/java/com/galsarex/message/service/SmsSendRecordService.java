/*
 * Persists and queries SMS send records through SmsSendRecordDao, and applies supplier delivery
 * callbacks to them. insertSendRecord creates a record with status CREATED. callbackProcess later
 * finds a record by send biz id, but only while its status is SEND_SUCCESS, then fills in the
 * receipt details and moves it to RECEIVE_SUCCESS or RECEIVE_FAIL. Lookups build a probe
 * SmsSendRecord and use Spring Data query-by-example, which does not filter on null probe fields.
 */
package com.galsarex.message.service;

import com.galsarex.message.common.SmsSendStatus;
import com.galsarex.message.dao.SmsSendRecordDao;
import com.galsarex.message.dto.SmsCallbackReq;
import com.galsarex.message.entity.SmsSendRecord;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.Metrics;

import java.text.ParseException;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Example;
import org.springframework.data.domain.ExampleMatcher;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;

@Service
public class SmsSendRecordService {

    private static final Logger log = LoggerFactory.getLogger(SmsSendRecordService.class);

    @Resource
    private SmsSendRecordDao smsSendRecordDao;

    /**
     * Both timestamps get the current time. Returns the entity returned by save, which
     * SmsSendService passes on to the supplier send step.
     */
    public SmsSendRecord insertSendRecord(Long appId, Long tenantId, String outId, String phone, String templateCode, String content) {
        SmsSendRecord smsSendRecord = new SmsSendRecord();
        smsSendRecord.setAppId(appId);
        smsSendRecord.setTenantId(tenantId);
        smsSendRecord.setOutId(outId);
        smsSendRecord.setPhone(phone);
        smsSendRecord.setContent(content);
        smsSendRecord.setTemplateCode(templateCode);
        smsSendRecord.setStatus(SmsSendStatus.CREATED);
        smsSendRecord.setCreateTime(new Date());
        smsSendRecord.setUpdateTime(new Date());
        return smsSendRecordDao.save(smsSendRecord);
    }

    /**
     * A blank id (null, empty or whitespace) returns null without a query. Status SEND_SUCCESS is
     * part of the probe, so a record whose callback was already applied (now RECEIVE_SUCCESS or
     * RECEIVE_FAIL) no longer matches, and callbackProcess ignores a repeated callback for it.
     * With several matches the first in the list is used, and no sort is given.
     */
    public SmsSendRecord querySmsSendRecordByBizId(String sendBizId) {
        if(StringUtils.isBlank(sendBizId)) {
            return null;
        }
        SmsSendRecord smsSendRecord = new SmsSendRecord();
        smsSendRecord.setSendBizId(sendBizId);
        smsSendRecord.setStatus(SmsSendStatus.SEND_SUCCESS);

        // The success path is excluded so that field never becomes a match condition; only
        // sendBizId and status are compared.
        ExampleMatcher matcher = ExampleMatcher.matching()
                .withIgnorePaths("success");
        Example<SmsSendRecord> example = Example.of(smsSendRecord, matcher);
        List<SmsSendRecord> list = smsSendRecordDao.findAll(example);
        if(list != null && ! list.isEmpty()) {
            return list.get(0);
        }
        return null;
    }

    /**
     * Every exception is caught and logged, so the caller never learns of a failure. Because save
     * is the last step, a failure before it leaves the stored record unchanged.
     */
    public void callbackProcess(SmsCallbackReq smsCallbackReq) {

        try {
            SmsSendRecord smsSendRecord = querySmsSendRecordByBizId(smsCallbackReq.getBiz_id());

            if(smsSendRecord == null) {
                log.warn("没有查询到发送记录，忽略。bizId=={}", smsCallbackReq.getBiz_id());
                return;
            }
            // Times must use the yyyy-MM-dd HH:mm:ss form; a value with only hours and minutes,
            // for example, throws ParseException, which the first catch below handles.
            smsSendRecord.setSendTime(DateUtils.parseDate(smsCallbackReq.getSend_time(), "yyyy-MM-dd HH:mm:ss"));
            // 发送失败的回执可能没有接收时间
            smsSendRecord.setReportTime(StringUtils.isBlank(smsCallbackReq.getReport_time()) ? null
                    : DateUtils.parseDate(smsCallbackReq.getReport_time(), "yyyy-MM-dd HH:mm:ss"));
            smsSendRecord.setSuccess(smsCallbackReq.isSuccess());
            smsSendRecord.setErrCode(smsCallbackReq.getErr_code());
            smsSendRecord.setErrMsg(smsCallbackReq.getErr_msg());
            smsSendRecord.setSmsSize(smsCallbackReq.getSms_size());
            // The callback's out id overwrites the value stored at insert time.
            smsSendRecord.setOutId(smsCallbackReq.getOut_id());

            if (smsSendRecord.isSuccess()) {
                smsSendRecord.setStatus(SmsSendStatus.RECEIVE_SUCCESS);
            } else {
                // One counter series exists per distinct combination of out_id, err_code, err_msg
                // and sms_size. defaultString turns null values into empty tag strings.
                Counter requestCounter = Metrics.counter("tower.message.job.sms.fail.total",
                        "out_id", StringUtils.defaultString(smsCallbackReq.getOut_id()),
                        "err_code", StringUtils.defaultString(smsCallbackReq.getErr_code()),
                        "err_msg", StringUtils.defaultString(smsCallbackReq.getErr_msg()),
                        "sms_size", StringUtils.defaultString(smsCallbackReq.getSms_size()));
                requestCounter.increment();
                smsSendRecord.setStatus(SmsSendStatus.RECEIVE_FAIL);
            }
            smsSendRecord.setUpdateTime(new Date());
            smsSendRecordDao.save(smsSendRecord);

        }catch (ParseException e) {
            log.error("日期格式有误", e);
        }catch (Exception e) {
            log.error("保持数据返回状态有误" + "bizId==" + smsCallbackReq.getBiz_id(), e);
        }
    }

    /**
     * Returns, unpaged, every record still in SEND_SUCCESS, which are the only ones
     * callbackProcess can still update.
     */
    public List<SmsSendRecord> querySendSuccessRecord() {
        SmsSendRecord smsSendRecord = new SmsSendRecord();
        smsSendRecord.setStatus(SmsSendStatus.SEND_SUCCESS);
        ExampleMatcher matcher = ExampleMatcher.matching()
                .withIgnorePaths("success");
        Example<SmsSendRecord> example = Example.of(smsSendRecord, matcher);
        return smsSendRecordDao.findAll(example);
    }

    /**
     * pageNum is 1-based: pageNum 1 becomes page index 0, while pageNum 0 gives -1, which
     * PageRequest.of rejects with IllegalArgumentException. Results come newest id first. A
     * tenantId of 0 and empty phone or outId strings add no filter.
     */
    public Page<SmsSendRecord> querySendRecord(Long tenantId, String phone, Long id, String outId, Integer pageNum, Integer pageSize) {
        Sort sort = Sort.by(Sort.Direction.DESC, "id");
        Pageable pageable = PageRequest.of(pageNum - 1, pageSize, sort);

        SmsSendRecord smsSendRecord = new SmsSendRecord();
        if(tenantId != null && tenantId != 0) {
            smsSendRecord.setTenantId(tenantId);
        }
        if(StringUtils.isNotEmpty(phone)) {
            smsSendRecord.setPhone(phone);
        }
        if(id != null) {
            smsSendRecord.setId(id);
        }
        if(StringUtils.isNotEmpty(outId)) {
            smsSendRecord.setOutId(outId);
        }

        // Excluding status and success returns records of every status. phone matches as a
        // substring, so 138 finds every phone containing 138, while id and outId must match
        // exactly.
        ExampleMatcher matcher = ExampleMatcher.matching()
                .withIgnorePaths("status", "success")
                .withMatcher("tenantId", ExampleMatcher.GenericPropertyMatchers.contains())
                .withMatcher("phone", ExampleMatcher.GenericPropertyMatchers.contains())
                .withMatcher("id", ExampleMatcher.GenericPropertyMatchers.exact())
                .withMatcher("outId", ExampleMatcher.GenericPropertyMatchers.exact());

        Example<SmsSendRecord> example = Example.of(smsSendRecord, matcher);
        return smsSendRecordDao.findAll(example, pageable);
    }

    public Optional<SmsSendRecord> queryOneRecord(Long id) {
        return smsSendRecordDao.findById(id);
    }
}

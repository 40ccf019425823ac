/*
 * Reads and writes SMS send records and enforces daily send quotas. Records follow a numeric
 * status: insertSendRecord creates them at 1, SmsSendService moves them to 2 or 3 after the
 * provider call, and callbackProcess moves status-2 records to 4 or 5 from the delivery report,
 * matched by the provider's BizId. Lookups use query by example, where only non-null probe fields
 * and the configured matchers shape the query. checkSmsLimit signals refusal only by throwing
 * MessageCenterException.
 */
package com.galsarex.message.service;

import com.galsarex.message.common.ResponseCode;
import com.galsarex.message.dao.MobileLimitConfigDao;
import com.galsarex.message.dao.SmsSendRecordDao;
import com.galsarex.message.dao.TenantLimitConfigDao;
import com.galsarex.message.dto.SmsCallbackReq;
import com.galsarex.message.entity.MobileLimitConfig;
import com.galsarex.message.entity.SmsSendRecord;
import com.galsarex.message.entity.TenantLimitConfig;
import com.galsarex.message.exception.MessageCenterException;

import io.micrometer.core.instrument.util.StringUtils;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javax.annotation.Resource;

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

/**
 * 发送短信记录表的服务
 */
@Service
public class SmsSendRecordService {

    private static final Logger log = LoggerFactory.getLogger(SmsSendRecordService.class);

    @Resource
    private SmsSendRecordDao smsSendRecordDao;
    @Resource
    private TenantLimitConfigDao tenantLimitConfigDao;
    @Resource
    private MobileLimitConfigDao mobileLimitConfigDao;

    /**
     * 插入一条待发送记录
     * @param tenantId
     * @param phone
     * @param templateCode
     * @param content
     * @return
     */
    public SmsSendRecord insertSendRecord(Long tenantId,String phone, String templateCode, String content) {
        SmsSendRecord smsSendRecord = new SmsSendRecord();
        smsSendRecord.setTenantId(tenantId);
        smsSendRecord.setPhone(phone);
        smsSendRecord.setContent(content);
        smsSendRecord.setTemplateCode(templateCode);
        // 设置为待发送
        smsSendRecord.setStatus(1);
        smsSendRecord.setCreateTime(new Date());
        smsSendRecord.setUpdateTime(new Date());
        // Returns the saved entity, which the send path then updates and saves again with the
        // provider's reply.
        return smsSendRecordDao.save(smsSendRecord);
    }

    /**
     * 根据阿里返回的sendBizId查询发送记录
     * @param sendBizId
     * @return
     */
    public SmsSendRecord querySmsSendRecordByBizId(String sendBizId) {
        if(StringUtils.isBlank(sendBizId)) {
            return null;
        }

        SmsSendRecord smsSendRecord = new SmsSendRecord();
        smsSendRecord.setSendBizId(sendBizId);
        // Only records still at status 2 match, so a second report for a record already at 4 or 5
        // finds nothing.
        smsSendRecord.setStatus(2);
        // The success property is left out of the probe so it does not narrow the match.
        ExampleMatcher matcher = ExampleMatcher.matching().withIgnorePaths("success");
        Example<SmsSendRecord> example = Example.of(smsSendRecord, matcher);

        List<SmsSendRecord> list = smsSendRecordDao.findAll(example);
        // With several matches, the first in the list returned by the DAO is used.
        if(list == null || list.isEmpty()) {
            return null;
        }
        return list.get(0);
    }

    /**
     * 处理阿里返回的短信发送结果
     * @param smsCallbackReq
     */
    public void callbackProcess(SmsCallbackReq smsCallbackReq) {
        try {
            // Lookup, date parsing and saving all run inside the try, and no failure is rethrown,
            // so the caller never sees an error from a bad or unknown report.
            SmsSendRecord smsSendRecord = querySmsSendRecordByBizId(smsCallbackReq.getBiz_id());
            if (smsSendRecord == null) {
                log.warn("没有查询到发送记录，忽略。bizId=={}", smsCallbackReq.getBiz_id());
                return;
            }
            // 更新短信的记录
            smsSendRecord.setSendTime(DateUtils.parseDate(smsCallbackReq.getSend_time(), "yyyy-MM-dd HH:mm:ss"));
            smsSendRecord.setReportTime(DateUtils.parseDate(smsCallbackReq.getReport_time(), "yyyy-MM-dd HH:mm:ss"));
            smsSendRecord.setSuccess(smsCallbackReq.isSuccess());
            smsSendRecord.setErrCode(smsCallbackReq.getErr_code());
            smsSendRecord.setErrMsg(smsCallbackReq.getErr_msg());
            smsSendRecord.setSmsSize(smsCallbackReq.getSms_size());
            smsSendRecord.setOutId(smsCallbackReq.getOut_id());

            // Status 4 for a reported success, 5 for a reported failure.
            if (smsSendRecord.isSuccess()) {
                smsSendRecord.setStatus(4);
            } else {
                smsSendRecord.setStatus(5);
            }

            smsSendRecord.setUpdateTime(new Date());
            smsSendRecordDao.save(smsSendRecord);
        } catch (ParseException e) {
            log.error("日期格式有误", e);
        } catch (Exception e) {
            log.error("保持数据返回状态有误bizId==" + smsCallbackReq.getBiz_id(), e);
        }

    }

    /**
     * 查询出所有发送成功的短信
     * @return
     */
    public List<SmsSendRecord> querySendSuccessRecord() {
        SmsSendRecord smsSendRecord = new SmsSendRecord();
        // Status 2 is the state set when the provider answered Code OK, not the result of a
        // delivery report.
        smsSendRecord.setStatus(2);
        ExampleMatcher matcher = ExampleMatcher.matching().withIgnorePaths("success");
        Example<SmsSendRecord> example = Example.of(smsSendRecord, matcher);

        List<SmsSendRecord> list = smsSendRecordDao.findAll(example);
        return list;
    }

    public void checkSmsLimit(Long tenantId, String mobile) {
        // Default daily quotas of 10000 per tenant and 100 per mobile apply unless a config row
        // with status 1 exists.
        int tenantLimit = 10000;
        TenantLimitConfig tenantLimitConfig = tenantLimitConfigDao.findFirstByTenantIdAndStatus(tenantId, 1);
        if (tenantLimitConfig != null) {
            tenantLimit = tenantLimitConfig.getLimitCount();
        }

        int moibleLimit = 100;
        MobileLimitConfig mobileLimitConfig = mobileLimitConfigDao.findFirstByMobileAndStatus(mobile, 1);
        if (mobileLimitConfig != null) {
            moibleLimit = mobileLimitConfig.getLimitCount();
        }

        // The window runs from today's midnight to the next midnight, in the JVM's default time
        // zone.
        Date beginDate = DateUtils.truncate(new Date(), Calendar.DATE);
        Date endDate = DateUtils.addDays(beginDate, 1);

        int count = 0;
        // Tenant id 0 skips both counts, so count stays 0 and both checks pass unless a limit is 0
        // or below.
        if (!Objects.equals(tenantId, Long.valueOf(0))) {
            count = smsSendRecordDao.countByTenantIdAndCreateTimeRange(tenantId, beginDate, endDate);
        }
        log.info("checkSmsLimit.tenant.count=={}", count);
        // The check uses >=, so with a limit of 100 and 100 records already created today, the
        // next call throws.
        if (count >= tenantLimit) {
            throw new MessageCenterException(ResponseCode.FAIL.getCode(), "租户当天短信发送数量已达上限" + tenantLimit);
        }

        // The mobile count replaces the tenant count in the same variable.
        if (!Objects.equals(tenantId, Long.valueOf(0))) {
            count = smsSendRecordDao.countByPhoneAndCreateTimeRange(mobile, beginDate, endDate);
        }
        log.info("checkSmsLimit.mobile.count=={}", count);
        if (count >= moibleLimit) {
            throw new MessageCenterException(ResponseCode.FAIL.getCode(), "手机号当天短信发送数量已达上限" + moibleLimit);
        }
    }

    /**
     * 根据条件查询短信发送记录
     * @return
     */
    public Page<SmsSendRecord> querySendRecord(Long tenantId, String phone, Long id, Integer pageNum, Integer pageSize) {
        Sort sort = new Sort(Sort.Direction.DESC, new String[]{"id"});
        // pageNum is 1-based: page 1 becomes PageRequest page 0, and results come newest id first.
        PageRequest request = PageRequest.of(pageNum - 1, pageSize, sort);

        SmsSendRecord smsSendRecord = new SmsSendRecord();
        // A null or 0 tenant id, an empty phone and a null id leave the matching probe field
        // unset, so it does not filter.
        if (tenantId != null && !Objects.equals(tenantId, Long.valueOf(0))) {
            smsSendRecord.setTenantId(tenantId);
        }
        if (StringUtils.isNotEmpty(phone)) {
            smsSendRecord.setPhone(phone);
        }
        if (id != null) {
            smsSendRecord.setId(id);
        }
        // status and success are ignored so their values in the blank probe do not filter;
        // tenantId and phone use contains matching, and id uses exact matching.
        ExampleMatcher matcher = ExampleMatcher.matching().withIgnorePaths("status", "success")
                .withMatcher("tenantId", ExampleMatcher.GenericPropertyMatchers.contains())
                .withMatcher("phone", ExampleMatcher.GenericPropertyMatchers.contains())
                .withMatcher("id", ExampleMatcher.GenericPropertyMatchers.exact());
        Example<SmsSendRecord> example = Example.of(smsSendRecord, matcher);

        Page<SmsSendRecord> pageList = smsSendRecordDao.findAll(example, (Pageable) request);
        return pageList;
    }

    public Optional<SmsSendRecord> queryOneRecord(Long id) {
        return smsSendRecordDao.findById(id);
    }

}

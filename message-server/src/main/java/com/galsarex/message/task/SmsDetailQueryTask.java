/*
 * Scheduled job that picks SMS send records still in SEND_SUCCESS status and created at least five
 * seconds ago. It hands each one to SendDetailQueryService.query along with the phone, the send
 * day as yyyyMMdd and the send business id. Any exception yields FAIL with the exception text.
 */
package com.galsarex.message.task;

import com.galsarex.message.common.SmsSendStatus;
import com.galsarex.message.dao.SmsSendRecordDao;
import com.galsarex.message.entity.SmsSendRecord;
import com.galsarex.message.service.SendDetailQueryService;
import com.xxl.job.core.biz.model.ReturnT;
import com.xxl.job.core.handler.IJobHandler;
import com.xxl.job.core.handler.annotation.JobHandler;

import java.util.Date;
import java.util.List;

import javax.annotation.Resource;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.time.DateFormatUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
@JobHandler("smsDetailQueryJob")
public class SmsDetailQueryTask extends IJobHandler {
    private static final Logger log = LoggerFactory.getLogger(SmsDetailQueryTask.class);
    @Resource
    private SmsSendRecordDao smsSendRecordDao;
    @Resource
    private SendDetailQueryService sendDetailQueryService;

    @Override
    public ReturnT<String> execute(String param) {
        try {
            log.info("进入查询待确认的短信记录任务");
            //只查发送在5秒钟前的
            Date endDate = DateUtils.addSeconds(new Date(), -5);
            // findFirst10By... is a derived query, so at most 10 records come back per run and any
            // others are left for later runs.
            List<SmsSendRecord> list = smsSendRecordDao.findFirst10ByStatusAndCreateTimeLessThanEqual(SmsSendStatus.SEND_SUCCESS, endDate);
            if (CollectionUtils.isEmpty(list)) {
                log.info("没有带查询确认的短信记录，直接返回");
            }
            // An empty list makes forEach a no-op, so the run still returns SUCCESS.
            list.forEach(p -> sendDetailQueryService.query(p.getPhone(),
                    DateFormatUtils.format(p.getCreateTime(), "yyyyMMdd"),
                    p.getSendBizId()));
            return ReturnT.SUCCESS;
        } catch (Exception e) {
            ReturnT<String> returnT = new ReturnT<>(ReturnT.FAIL_CODE, null);
            returnT.setMsg(e.toString());
            return returnT;
        }
    }
}

/*
 * Scheduled job that moves SMS send records into history storage in batches, each pass calling
 * dumpSendRecord and then deleteDumpedSendRecord on the history DAO. An exception is logged and
 * turned into a FAIL result carrying the exception text.
 */
package com.galsarex.message.task;

import com.galsarex.message.dao.SmsSendRecordHistoryDao;
import com.xxl.job.core.biz.model.ReturnT;
import com.xxl.job.core.handler.IJobHandler;
import com.xxl.job.core.handler.annotation.JobHandler;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
@JobHandler("smsRecordDumpJob")
public class SmsRecordDumpTask extends IJobHandler {
    private static final Logger log = LoggerFactory.getLogger(SmsRecordDumpTask.class);
    @Resource
    private SmsSendRecordHistoryDao smsSendRecordHistoryDao;

    @Override
    public ReturnT<String> execute(String param) throws Exception {
        try {
            if (log.isDebugEnabled()) {
                log.debug("进入转储短信记录任务。");
            }
            int dumpCount = 0;
            int deleteCount = 0;
            int count = 0;
            // Dump precedes delete in each pass so the delete works on the rows just dumped.
            // Because count is incremented before the check, the loop runs at most 11 passes,
            // stopping earlier once a pass dumps fewer than 1000.
            do {
                dumpCount = smsSendRecordHistoryDao.dumpSendRecord();
                deleteCount = smsSendRecordHistoryDao.deleteDumpedSendRecord();
                count++;
                if (log.isDebugEnabled()) {
                    log.debug("dumping sms record, count=={}, dumpCount=={},deleteCount=={}", count, dumpCount, deleteCount);
                }
            } while (dumpCount >= 1000 && count <= 10);//不满1000条或已执行超过10次时结束转存
            return ReturnT.SUCCESS;
        } catch (Exception e) {
            log.error("{}", e);
            ReturnT<String> returnT = new ReturnT<>(ReturnT.FAIL_CODE, null);
            returnT.setMsg(e.toString());
            return returnT;
        }
    }
}

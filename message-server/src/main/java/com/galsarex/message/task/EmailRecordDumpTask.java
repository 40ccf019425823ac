/*
 * Scheduled job that moves email send records into history storage in batches: each pass calls
 * dumpSendRecord and then deleteDumpedSendRecord on the history DAO, and repeats while a pass
 * dumps at least 1000 rows. Any exception is logged and ends the run with a FAIL result carrying
 * the exception text.
 */
package com.galsarex.message.task;

import com.galsarex.message.dao.EmailSendRecordHistoryDao;
import com.xxl.job.core.biz.model.ReturnT;
import com.xxl.job.core.handler.IJobHandler;
import com.xxl.job.core.handler.annotation.JobHandler;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
@JobHandler("emailRecordDumpJob")
public class EmailRecordDumpTask extends IJobHandler {
    private static final Logger log = LoggerFactory.getLogger(EmailRecordDumpTask.class);
    @Resource
    private EmailSendRecordHistoryDao emailSendRecordHistoryDao;

    @Override
    public ReturnT<String> execute(String param) throws Exception {
        try {
            if (log.isDebugEnabled()) {
                log.debug("进入转储邮件记录任务。");
            }
            int dumpCount = 0;
            int deleteCount = 0;
            int count = 0;
            // Dump runs before delete in each pass, so the delete acts on rows dumped in that same
            // pass. Because count starts at 0 and is incremented before the check, the loop stops
            // after at most 11 passes, or sooner once a pass dumps fewer than 1000.
            do {
                dumpCount = emailSendRecordHistoryDao.dumpSendRecord();
                deleteCount = emailSendRecordHistoryDao.deleteDumpedSendRecord();
                count++;
                if (log.isDebugEnabled()) {
                    log.debug("dumping email record, count=={}, dumpCount=={},deleteCount=={}", count, dumpCount, deleteCount);
                }
            } while (dumpCount >= 1000 && count <= 10);
            return ReturnT.SUCCESS;
        } catch (Exception e) {
            log.error("{}", e);
            ReturnT<String> returnT = new ReturnT<>(ReturnT.FAIL_CODE, null);
            returnT.setMsg(e.toString());
            return returnT;
        }
    }
}

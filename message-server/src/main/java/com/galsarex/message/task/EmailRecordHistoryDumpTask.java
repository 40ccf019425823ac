/*
 * Scheduled job that purges email history records by calling deleteHistoryRecord repeatedly until
 * one call removes fewer than 1000 rows, then reports SUCCESS. An exception yields FAIL with the
 * exception text as the message.
 */
package com.galsarex.message.task;

import com.galsarex.message.dao.EmailSendRecordHistoryDao;
import com.xxl.job.core.biz.model.ReturnT;
import com.xxl.job.core.handler.IJobHandler;
import com.xxl.job.core.handler.annotation.JobHandler;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
@JobHandler("emailRecordHistoryDumpJob")
public class EmailRecordHistoryDumpTask extends IJobHandler {
    private static final Logger log = LoggerFactory.getLogger(EmailRecordHistoryDumpTask.class);
    @Resource
    private EmailSendRecordHistoryDao emailSendRecordHistoryDao;

    @Override
    public ReturnT<String> execute(String param) throws Exception {
        try {
            if (log.isDebugEnabled()) {
                log.debug("进入邮件历史记录删除任务。");
            }
            int deleteCount = 0;
            int count = 0;
            // Unlike the dump job, this loop has no pass cap: it keeps going as long as each call
            // reports 1000 or more deletions. The count value only feeds the debug log.
            do {
                deleteCount = emailSendRecordHistoryDao.deleteHistoryRecord();
                count++;
                if (log.isDebugEnabled()) {
                    log.debug("delete emailHistory record, count=={},deleteCount=={}", count, deleteCount);
                }
            } while (deleteCount >= 1000);//每次最多删除1000条
            return ReturnT.SUCCESS;
        } catch (Exception e) {
            ReturnT<String> returnT = new ReturnT<>(ReturnT.FAIL_CODE, null);
            returnT.setMsg(e.toString());
            return returnT;
        }
    }
}

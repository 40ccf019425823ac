/*
 * Archives email send records with three native MySQL statements, each run in its own transaction.
 * Records with status 2 or 3 created before today's midnight are copied into the history table,
 * and any live record whose id is already in history is then deleted. History rows older than one
 * year are purged. The copy and the purge take at most 1000 rows per call, so a larger backlog
 * needs repeated calls until 0 is returned.
 */
package com.galsarex.message.dao;

import com.galsarex.message.entity.EmailSendRecordHistory;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.transaction.annotation.Transactional;

/**
 * The insert uses t1.*, which matches columns by position, so email_send_record_history must keep
 * email_send_record's column order.
 */
public interface EmailSendRecordHistoryDao extends JpaRepository<EmailSendRecordHistory,Long> {

    /**
     * 转移今天之前状态为2、3的发送记录到历史表，限制1000条，保证不出现长事务
     * @return 影响结果数量
     */
    @Transactional
    @Modifying
    @Query(value = "insert into email_send_record_history select t1.* from email_send_record t1 where status in (2,3) and  create_time < date(now()) and not exists (select 1 from email_send_record_history where id = t1.id) limit 1000 ", nativeQuery = true)
    int dumpSendRecord();

    /**
     * 删除转移的发送记录
     * @return 影响结果数
     */
    @Transactional
    @Modifying
    @Query(value = "delete t1 from email_send_record t1 where exists (select 1 from email_send_record_history where id = t1.id)", nativeQuery = true)
    int deleteDumpedSendRecord();

    /**
     * 删除一年前的数据，限制1000条，保证不出现长事务
     * @return 影响结果数
     */
    @Transactional
    @Modifying
    @Query(value = "delete from email_send_record_history  where create_time <  date_sub(now(),interval 1 year) limit 1000", nativeQuery = true)
    int deleteHistoryRecord();
}

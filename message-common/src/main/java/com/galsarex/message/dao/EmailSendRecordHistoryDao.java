/*
 * Moves older email send records into a history table: dumpSendRecord copies a batch, then
 * deleteDumpedSendRecord removes every source row whose id is already archived, so call them in
 * that order.
 */
package com.galsarex.message.dao;

import com.galsarex.message.entity.EmailSendRecordHistory;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.transaction.annotation.Transactional;

public interface EmailSendRecordHistoryDao extends JpaRepository<EmailSendRecordHistory, Long> {

	/**
	 * Copies at most 1000 rows with status 2 or 3 created before today, skipping archived ids;
	 * repeated calls move the rest.
	 */
	@Transactional
	@Modifying
	@Query(value = "insert into email_send_record_history select t1.* from email_send_record t1 where status in (2,3) and  create_time < date(now()) and not exists (select 1 from email_send_record_history where id = t1.id) limit 1000 ", nativeQuery = true)
	int dumpSendRecord();

	@Transactional
	@Modifying
	@Query(value = "delete t1 from email_send_record t1 where exists (select 1 from email_send_record_history where id = t1.id)", nativeQuery = true)
	int deleteDumpedSendRecord();
}

/*
 * Moves older SMS send records into a history table: dumpSendRecord copies a batch, then
 * deleteDumpedSendRecord deletes every source row with an archived id, so call them in that order.
 */
package com.galsarex.message.dao;

import com.galsarex.message.entity.SmsSendRecordHistory;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.transaction.annotation.Transactional;

public interface SmsSendRecordHistoryDao extends JpaRepository<SmsSendRecordHistory, Long> {

	/**
	 * At most 1000 rows with status 3, 4 or 5 created before today; select t1.* needs both tables
	 * to share column order.
	 */
	@Transactional
	@Modifying
	@Query(value = "insert into sms_send_record_history select t1.* from sms_send_record t1 where status in (3,4,5) and  create_time < date(now()) and not exists (select 1 from sms_send_record_history where id = t1.id) limit 1000 ", nativeQuery = true)
	int dumpSendRecord();

	@Transactional
	@Modifying
	@Query(value = "delete t1 from sms_send_record t1 where exists (select 1 from sms_send_record_history where id = t1.id)", nativeQuery = true)
	int deleteDumpedSendRecord();
}

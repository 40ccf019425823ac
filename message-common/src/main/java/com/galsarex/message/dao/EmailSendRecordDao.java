/*
 * Repository for email send records, with a lookup by address over a time window.
 */
package com.galsarex.message.dao;

import com.galsarex.message.entity.EmailSendRecord;

import java.util.Date;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface EmailSendRecordDao extends JpaRepository<EmailSendRecord, Long> {

	/**
	 * The window is half-open: a record at exactly endDate is excluded, so midnight to next
	 * midnight covers one day.
	 */
	@Query("select e from EmailSendRecord e where e.email = :email and e.createTime >= :beginDate and e.createTime < :endDate")
	List<EmailSendRecord> findByEmailAndCreateTimeRange(@Param("email") String email,
			@Param("beginDate") Date beginDate, @Param("endDate") Date endDate);
}

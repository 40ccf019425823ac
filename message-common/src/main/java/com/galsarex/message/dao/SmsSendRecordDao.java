/*
 * Repository for SMS send records, used to fetch small batches by status and to count sends per
 * tenant or per phone over a time window.
 */
package com.galsarex.message.dao;

import com.galsarex.message.entity.SmsSendRecord;

import java.util.Date;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface SmsSendRecordDao extends JpaRepository<SmsSendRecord, Long> {
	/**
	 * Returns at most 10 records; with no ordering given, which ones is up to the database.
	 */
	List<SmsSendRecord> findFirst10ByStatusAndCreateTimeLessThanEqual(int status, Date createTime);

	/**
	 * Both counts use a half-open window, so a record at exactly endDate is not counted.
	 */
	@Query("select count(e) from SmsSendRecord e where e.tenantId = :tenantId and e.createTime >= :beginDate and e.createTime < :endDate")
	int countByTenantIdAndCreateTimeRange(@Param("tenantId") Long tenantId, @Param("beginDate") Date beginDate,
			@Param("endDate") Date endDate);

	@Query("select count(e) from SmsSendRecord e where e.phone = :phone and e.createTime >= :beginDate and e.createTime < :endDate")
	int countByPhoneAndCreateTimeRange(@Param("phone") String phone, @Param("beginDate") Date beginDate,
			@Param("endDate") Date endDate);
}

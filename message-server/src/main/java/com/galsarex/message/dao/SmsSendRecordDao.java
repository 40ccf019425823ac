package com.galsarex.message.dao;

import com.galsarex.message.entity.SmsSendRecord;

import java.util.Date;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

/**
 * Both count queries use a half-open range, begin inclusive and end exclusive. Consecutive windows
 * such as 00:00 to 00:00 of the next day therefore never count a record twice. findFirst10 returns
 * at most 10 rows per call, so a larger backlog needs repeated calls. The matching scan returns
 * every row at or after the lower bound, but only rows with no error code.
 */
public interface SmsSendRecordDao extends JpaRepository<SmsSendRecord, Long> {

    /**
     * 查询指定状态且创建时间不晚于给定时间的前10条记录
     *
     * @param status     发送状态
     * @param createDate 创建时间上限
     * @return 发送记录
     */
    List<SmsSendRecord> findFirst10ByStatusAndCreateTimeLessThanEqual(int status, Date createDate);

    /**
     * 查询指定状态且创建时间不早于给定时间的记录(无错误码)
     *
     * @param status     发送状态
     * @param createDate 创建时间下限
     * @return 发送记录
     */
    List<SmsSendRecord> findByStatusAndCreateTimeGreaterThanEqualAndErrCodeIsNull(int status, Date createDate);

    /**
     * 查询时间段内单个租户的短信记录数
     * @param tenantId 租户ID
     * @param createTimeBegin 开始时间（含）
     * @param createTimeEnd 结束时间（不含）
     * @return 记录数
     */
    @Query(value = "select count(e) from SmsSendRecord e where e.tenantId = :tenantId and e.createTime >= :beginDate and e.createTime < :endDate")
    int countByTenantIdAndCreateTimeRange(@Param("tenantId") Long tenantId, @Param("beginDate") Date createTimeBegin,
                                          @Param("endDate") Date createTimeEnd);

    /**
     * 查询时间段内单个手机号的短信记录数
     * @param phone 手机号
     * @param createTimeBegin 开始时间（含）
     * @param createTimeEnd 结束时间（不含）
     * @return 记录数
     */
    @Query(value = "select count(e) from SmsSendRecord e where e.phone = :phone and e.createTime >= :beginDate and e.createTime < :endDate")
    int countByPhoneAndCreateTimeRange(@Param("phone") String phone, @Param("beginDate") Date createTimeBegin,
                                          @Param("endDate") Date createTimeEnd);
}

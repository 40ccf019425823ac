package com.galsarex.message.dao;

import com.galsarex.message.entity.SmsTemplateAudit;

import java.time.Instant;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

public interface SmsTemplateAuditDao extends JpaRepository<SmsTemplateAudit, Long> {

    /**
     * 通过模版ID和供应商找短信模版审核记录
     *
     * @param code           模版ID
     * @param supplier       供应商
     * @return 短信模版审核记录
     */
    List<SmsTemplateAudit> findByCodeAndSupplier(String code, String supplier);

    /**
     * 通过code及外部ID查询短信模板审核记录
     *
     * @param supplier       供应商
     * @param code           模版ID
     * @param externalCode   外部ID
     * @return 短信模版审核记录
     */
    @Query(value = "select * from sms_template_audit where supplier=?1 and (code=?2 or external_code=?3) limit 1",nativeQuery = true)
    SmsTemplateAudit find(String supplier, String code, String externalCode);

    /**
     * 通过code及外部ID查询指定状态的短信模板审核记录
     *
     * @param supplier       供应商
     * @param code           模版ID
     * @param externalCode   外部ID
     * @param status         审核状态
     * @return 短信模版审核记录
     */
    @Query(value = "select * from sms_template_audit where supplier=?1 and (code=?2 or external_code=?3) and status=?4 limit 1",nativeQuery = true)
    SmsTemplateAudit find(String supplier, String code, String externalCode, String status);

    /**
     * 通过supplier、status、createTime查询短信模板审核记录
     *
     * @param supplier   供应商
     * @param status     审核状态
     * @param createTime 创建时间下限
     * @return 短信模版审核记录
     */
    List<SmsTemplateAudit> findBySupplierAndStatusAndCreateTimeGreaterThanEqual(String supplier, String status, Instant createTime);

    /**
     * Returns null when no row has this external code. More than one matching row makes the call
     * throw.
     */
    SmsTemplateAudit findByExternalCode(String externalCode);

    /**
     * Newest row by createTime among those with this code and status, or null if none.
     */
    SmsTemplateAudit findFirstByCodeAndStatusOrderByCreateTimeDesc(String code, String status);

    List<SmsTemplateAudit> findByCode(String code);

    /**
     * Matches on all three fields at once. A duplicate supplier, code and status combination makes
     * the call throw.
     */
    SmsTemplateAudit findOneBySupplierAndCodeAndStatus(String supplier, String code, String status);

    /**
     * Derived deletes load the matching rows and remove them one by one, so the call must run
     * inside a transaction.
     */
    void deleteByCode(String code);
}

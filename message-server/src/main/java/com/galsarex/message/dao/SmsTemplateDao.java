package com.galsarex.message.dao;

import com.galsarex.message.entity.SmsTemplate;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

/**
 * ?1 to ?7 bind to the method's parameters after Pageable, in order, so reordering them changes
 * which column each value filters. A null Long or Boolean, or a null or empty String, turns its
 * condition into 1=1. That filter is then skipped.
 */
public interface SmsTemplateDao extends JpaRepository<SmsTemplate, Long> {

    /**
     * 分页查询短信模板信息
     *
     * @param pageable 分页参数
     * @param appId    App ID
     * @param tenantId 租户id
     * @param code     模板ID
     * @param name     模板名称
     * @param type     模板类型
     * @param enabled  启用/禁用
     * @param audited  审核状态
     * @return 短信模板信息
     */
    @Query(value = "select * from sms_template where if(?1 is not null,app_id=?1,1=1) and if(?2 is not null,tenant_Id=?2,1=1) and if(?3 !='',code=?3,1=1) and if(?4 !='',name=?4,1=1) and if(?5 !='',type=?5,1=1) and if(?6 is not null,enabled=?6,1=1) and if(?7 is not null,audited=?7,1=1)", nativeQuery = true)
    Page<SmsTemplate> find(Pageable pageable, Long appId, Long tenantId, String code, String name, String type, Boolean enabled, Boolean audited);

    /**
     * 根据模板ID查询模板
     *
     * @param code 模板ID
     * @return 短信模板
     */
    SmsTemplate findByCode(String code);

    /**
     * 根据租户、应用及模板ID查询模板
     *
     * @param tenantId 租户id
     * @param appId    App ID
     * @param code     模板ID
     * @return 短信模板
     */
    SmsTemplate findByTenantIdAndAppIdAndCode(Long tenantId, Long appId, String code);
}

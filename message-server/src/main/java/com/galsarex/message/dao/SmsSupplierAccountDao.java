package com.galsarex.message.dao;

import com.galsarex.message.entity.SmsSupplierAccount;

import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

/**
 * In the paged query, a null appId, tenantId or enabled skips that filter. A null or empty
 * supplier also skips its filter, because null != '' is not true in SQL. If
 * findByAppIdAndTenantIdAndSupplier matches more than one row, Spring Data throws instead of
 * returning an Optional.
 */
public interface SmsSupplierAccountDao extends JpaRepository<SmsSupplierAccount, Long> {

    /**
     * 分页查询短信供应商账户信息
     *
     * @param pageable 分页参数
     * @param appId    APP ID
     * @param tenantId 租户ID
     * @param supplier 供应商
     * @param enabled  启用/禁用
     * @return 短信供应商账户信息
     */
    @Query(value = "select * from sms_supplier_account where if(?1 is not null,app_id=?1,1=1) and if(?2 is not null,tenant_id=?2,1=1) and if(?3 !='',supplier=?3,1=1) and if(?4 is not null,enabled=?4,1=1)", nativeQuery = true)
    Page<SmsSupplierAccount> findByAppIdAndTenantIdAndSupplierAndEnabled(Pageable pageable, Long appId, Long tenantId, String supplier, Boolean enabled);

    /**
     * 根据APP, TenantId和供应商查询
     *
     * @param appId       APP ID
     * @param tenantId    租户ID
     * @param supplier    供应商
     * @return 短信供应商账户
     */
    Optional<SmsSupplierAccount> findByAppIdAndTenantIdAndSupplier(Long appId, Long tenantId, String supplier);

    /**
     * 查询所有启用的账户
     *
     * @return 启用的短信供应商账户
     */
    List<SmsSupplierAccount> findByEnabledIsTrue();
}

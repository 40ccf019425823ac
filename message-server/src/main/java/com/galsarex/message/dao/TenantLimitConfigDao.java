package com.galsarex.message.dao;

import com.galsarex.message.entity.TenantLimitConfig;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * Only the first row found for the tenant with that status is returned.
 */
@Deprecated
public interface TenantLimitConfigDao extends JpaRepository<TenantLimitConfig, Long> {
    /**
     * 查询配置
     * @param tenantId 租户ID
     * @param status 状态
     * @return 第一条匹配的配置
     */
    TenantLimitConfig findFirstByTenantIdAndStatus(Long tenantId, int status);
}

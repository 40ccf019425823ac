/*
 * Repository for per-tenant limit settings; the finder returns one row with that tenant id and
 * status, or null.
 */
package com.galsarex.message.dao;

import com.galsarex.message.entity.TenantLimitConfig;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * 短信限制配置
 **/
public interface TenantLimitConfigDao  extends JpaRepository<TenantLimitConfig, Long> {

	TenantLimitConfig findFirstByTenantIdAndStatus(Long tenantId, int status);
}

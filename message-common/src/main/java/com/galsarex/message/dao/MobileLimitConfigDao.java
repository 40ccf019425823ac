/*
 * Repository for per-mobile limit settings; the finder returns one row with that number and
 * status, or null.
 */
package com.galsarex.message.dao;

import com.galsarex.message.entity.MobileLimitConfig;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * 短信限制配置
 **/
public interface MobileLimitConfigDao  extends JpaRepository<MobileLimitConfig, Long> {

	MobileLimitConfig findFirstByMobileAndStatus(String phoneNo, int status);
}

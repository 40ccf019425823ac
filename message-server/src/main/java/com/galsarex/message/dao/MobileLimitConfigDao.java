package com.galsarex.message.dao;

import com.galsarex.message.entity.MobileLimitConfig;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * Only the first matching row is returned when several share mobile and status.
 */
@Deprecated
public interface MobileLimitConfigDao extends JpaRepository<MobileLimitConfig, Long> {
    /**
     * 查询配置
     * @param mobile 手机号
     * @param status 状态
     * @return 第一条匹配的配置
     */
    MobileLimitConfig findFirstByMobileAndStatus(String mobile, int status);
}

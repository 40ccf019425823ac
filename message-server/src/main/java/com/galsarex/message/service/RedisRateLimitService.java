package com.galsarex.message.service;

import java.util.concurrent.TimeUnit;

public interface RedisRateLimitService {

    /**
     * 限流检查
     *
     * @param period 周期时间
     * @param unit   时间单位
     * @param limit  在周期时间内的访问次数
     * @return false 时间内没超过访问限制
     */
    boolean limitRate(long period, TimeUnit unit, long limit, String... key);

    void limitSmsRate(String mobile);

    void limitEmailRate(String email);
}

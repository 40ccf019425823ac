/*
 * Throttles repeated requests with fixed-window counters kept in Redis. limitRate increments a
 * counter under a key built from the application name and the given parts, sets the key's expiry
 * on the first hit, and reports whether the count has passed the limit. The SMS and email methods
 * call it once per window, shortest window first. They throw RateLimitException at the first
 * window that is exceeded, so the longer windows are not incremented for that request.
 */
package com.galsarex.message.service.impl;

import com.galsarex.message.config.ApplicationProperties;
import com.galsarex.message.exception.RateLimitException;
import com.galsarex.message.service.RedisRateLimitService;

import java.util.Objects;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;

import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Service;

@Service
public class RedisRateLimitServiceImpl implements RedisRateLimitService {

    private static final Logger log = LoggerFactory.getLogger(RedisRateLimitServiceImpl.class);

    /**
     * Joins the application name and the key parts: with appName "msg" and parts S, M, x, the
     * Redis key is "msg:S:M:x".
     */
    private static final String DELIMITER = ":";
    private static final String SMS = "S";
    private static final String EMAIL = "E";
    private static final String MINUTE = "M";
    private static final String HOUR = "H";
    private static final String DAY = "D";

    @Value("${spring.application.name}")
    private String appName;

    @Resource
    private RedisTemplate<String, String> redisTemplate;
    @Resource
    private ApplicationProperties applicationProperties;

    @Override
    public boolean limitRate(long duration, TimeUnit timeUnit, long maxCount, String... keys) {
        Validate.isTrue(duration > 0, "duration must be positive!");
        Validate.isTrue(maxCount > 0, "maxCount must be positive!");
        Objects.requireNonNull(keys, "keys must NOT be null!");

        final String redisKey = appName + DELIMITER + String.join(DELIMITER, keys);
        // The atomic increment creates a missing key with value 1. The expiry is set only when the
        // counter is created, so the window is fixed from the first call and later calls in the
        // window do not extend it.
        final long count = redisTemplate.opsForValue().increment(redisKey, 1L);
        if (count == 1L) {
            redisTemplate.expire(redisKey, duration, timeUnit);
        }
        // Counts above maxCount are refused. With maxCount 3, the fourth call in a window returns
        // true, and so does every later call in that window, because the counter keeps rising even
        // when the request is refused.
        if (count > maxCount) {
            log.warn("Limiting rate for keys: [{}] with limit: [{} counts per {} {}] and current counts: [{}]",
                    String.join(DELIMITER, keys),
                    maxCount,
                    duration,
                    timeUnit,
                    count
            );
            return true;
        }

        return false;
    }

    @Override
    public void limitSmsRate(String mobile) {
        // limit per minute
        if (limitRate(1, TimeUnit.MINUTES, applicationProperties.getLimitRate().getSms().getMaxCountsPerMinute(), SMS, MINUTE, mobile)) {
            throw new RateLimitException("获取证码过于频繁，请稍后重试");
        }
        // limit per hour
        if (limitRate(1, TimeUnit.HOURS, applicationProperties.getLimitRate().getSms().getMaxCountsPerHour(), SMS, HOUR, mobile)) {
            throw new RateLimitException("获取证码过于频繁，请稍后重试");
        }
        // limit per day
        if (limitRate(1, TimeUnit.DAYS, applicationProperties.getLimitRate().getSms().getMaxCountsPerDay(), SMS, DAY, mobile)) {
            throw new RateLimitException("获取证码过于频繁，请稍后重试");
        }
    }

    @Override
    public void limitEmailRate(String email) {
        // limit per minute
        if (limitRate(1, TimeUnit.MINUTES, applicationProperties.getLimitRate().getEmail().getMaxCountsPerMinute(), EMAIL, MINUTE, email)) {
            throw new RateLimitException("获取证码过于频繁，请稍后重试");
        }
        // limit per hour
        if (limitRate(1, TimeUnit.HOURS, applicationProperties.getLimitRate().getEmail().getMaxCountsPerHour(), EMAIL, HOUR, email)) {
            throw new RateLimitException("获取证码过于频繁，请稍后重试");
        }
    }
}

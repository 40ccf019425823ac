/*
 * Keeps one SMS verification code per message id in Redis and checks a user's entry against it.
 * saveCode stores the mobile and code together as "mobile_code" under the prefixed message id,
 * with an expiry in minutes. validate reads that value back and compares the mobile, then the
 * code, returning null on success or an error text otherwise. A correct entry deletes the code,
 * and wrong entries are counted under a second key.
 */
package com.galsarex.message.service;

import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Service;

/**
 * 短信验证码的缓存与校验
 */
@Service
public class SmsAuthCodeCheckService {

    private static final Logger log = LoggerFactory.getLogger(SmsAuthCodeCheckService.class);

    private static final String AUTH_CODE = "SMS_AUTH_CODE_";
    /**
     * Expiry in minutes used when the caller passes null, zero or a negative value.
     */
    private static final Integer DEFAULT_EXPIRE_TIME = 3;
    private static final String AUTH_CODE_ERROR_TIMES = "SMS_AUTH_CODE_ERROR_TIMES_";
    /**
     * On the fifth wrong entry the counter reaches this value and the code is deleted.
     */
    private static final long MAX_ERROR_TIMES = 5;

    @Resource
    private RedisTemplate redisTemplate;

    /**
     * 保存验证码。
     * @param msgId
     * @param mobile
     * @param code
     * @param expireTime
     */
    public String saveCode(String msgId, String mobile, String code, Integer expireTime) {
        Integer myExpireTime = DEFAULT_EXPIRE_TIME;
        if (expireTime != null && expireTime > 0) {
            myExpireTime = expireTime;
        }
        redisTemplate.opsForValue().set(AUTH_CODE + msgId, mobile + "_" + code, myExpireTime, TimeUnit.MINUTES);
        return msgId;
    }

    /**
     * 校验验证码
     * @param msgId
     * @param mobile
     * @param code
     */
    public String validate(String msgId, String mobile, String code) {
        if (StringUtils.isBlank(msgId)) {
            return "请先发送验证码。";
        }
        if (StringUtils.isBlank(code)) {
            return "输入验证码为空。";
        }

        // The value is split at its first underscore: "12345_678" gives mobile "12345" and code
        // "678", and anything after the first underscore stays in the code.
        String value = (String) redisTemplate.opsForValue().get(AUTH_CODE + msgId);
        if (StringUtils.isBlank(value)) {
            return "请先发送验证码。";
        }
        // 短信发送的时候缓存的手机号
        String realMobile = value.substring(0, value.indexOf("_"));
        // 短信发送的时候缓存的验证码
        String realCode = value.substring(value.indexOf("_") + 1);
        if (!StringUtils.equals(realMobile, mobile)) {
            return "发送和校验的手机号码不一致。";
        }
        if (!StringUtils.equals(realCode, code)) {
            // 输错达到次数上限后验证码失效，需要重新发送
            Long errorTimes = redisTemplate.opsForValue().increment(AUTH_CODE_ERROR_TIMES + msgId);
            // The counter's lifetime is set to the seconds the code key has left, so the count
            // disappears together with the code.
            redisTemplate.expire(AUTH_CODE_ERROR_TIMES + msgId, redisTemplate.getExpire(AUTH_CODE + msgId), TimeUnit.SECONDS);
            if (errorTimes >= MAX_ERROR_TIMES) {
                redisTemplate.delete(AUTH_CODE + msgId);
            }
            return "验证码输入有误。";
        }

        // 校验通过后验证码失效，不能再次使用
        redisTemplate.delete(AUTH_CODE + msgId);
        return null;
    }

}

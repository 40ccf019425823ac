/*
 * Stores and checks email verification codes in Redis. saveCode writes "email_code" under the
 * fixed prefix plus msgId with an expiry in minutes; validate reads it back, splits it and returns
 * null on success or a message for the first check that fails. A later save with the same msgId
 * replaces the earlier value.
 */
package com.galsarex.message.service;

import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Service;

@Service
public class EmailAuthCodeCheckService {

    private static final Logger log = LoggerFactory.getLogger(EmailAuthCodeCheckService.class);

    private static final String AUTH_CODE = "EMAIL_AUTH_CODE_";

    /**
     * Used when expireTime is null, zero or negative; the unit is minutes.
     */
    private static final Integer DEFAULT_EXPIRE_TIME = 1;

    @Resource
    private RedisTemplate redisTemplate;

    public String saveCode(String msgId, String email, String code, Integer expireTime){
        Integer myExpireTime = DEFAULT_EXPIRE_TIME;
        // For example expireTime 5 keeps the code for 5 minutes, while 0 or null keeps it for 1.
        if(expireTime != null && expireTime > 0){
            myExpireTime = expireTime;
        }
        redisTemplate.opsForValue().set(AUTH_CODE + msgId,email + "_" + code, myExpireTime, TimeUnit.MINUTES);
        return msgId;
    }

    /**
     * Checks run in order: missing or expired key, then email, then code. The key is not removed
     * on success, so the same code keeps validating until it expires.
     */
    public String validate(String msgId,String email,String code){
        Object obj = redisTemplate.opsForValue().get(AUTH_CODE + msgId);
        String value = (String)obj;
        if(StringUtils.isBlank(value)){
            return "请先发送验证码。";
        }
        // 邮箱本身可能含有"_"，以最后一个"_"分隔邮箱和验证码
        String realEmail = value.substring(0,value.lastIndexOf("_"));
        String realCode = value.substring(value.lastIndexOf("_") + 1);
        if(!StringUtils.equals(realEmail, email)){
            return "发送和校验的邮箱账号不一致。";
        }
        if(!StringUtils.equals(realCode, code)){
            return "验证码输入有误。";
        }
        return null;
    }
}

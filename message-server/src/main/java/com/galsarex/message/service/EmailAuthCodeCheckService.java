/*
 * Keeps email verification codes in Redis under a per-message id, each stored as JSON with its
 * target email and expiring after a given number of minutes (one by default). validate checks both
 * the email and the code. It counts wrong codes in a second key that lives no longer than the code
 * itself, and deletes the code after a correct entry or after five wrong ones.
 */
package com.galsarex.message.service;

import com.alibaba.fastjson.JSON;
import com.galsarex.message.dto.EmailCodeVO;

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
     * Expiry in minutes used when the caller passes null, zero or a negative value.
     */
    private static final Integer DEFAULT_EXPIRE_TIME = 1;
    private static final String AUTH_CODE_ERROR_TIMES = "EMAIL_AUTH_CODE_ERROR_TIMES_";
    private static final long MAX_ERROR_TIMES = 5;
    @Resource
    private RedisTemplate redisTemplate;


    /**
     * 保存验证码，过期时间单位为分钟
     */
    public String saveCode(String msgId, String email, String code, Integer expireTime) {
        Integer myExpireTime = DEFAULT_EXPIRE_TIME;
        if (expireTime != null && expireTime > 0) {
            myExpireTime = expireTime;
        }

        EmailCodeVO vo = new EmailCodeVO();
        vo.setCode(code);
        vo.setEmail(email);
        String emailCode = JSON.toJSONString(vo);
        log.info("emailCode saved, msgId:{}", msgId);
        // Saving again under the same msgId overwrites the code and resets its expiry, but leaves
        // any existing error count in place.
        redisTemplate.opsForValue().set( AUTH_CODE + msgId, emailCode, myExpireTime, TimeUnit.MINUTES);
        return msgId;
    }


    /**
     * Returns null on success and a user-facing error message otherwise. An email mismatch is
     * rejected without counting as a wrong attempt.
     */
    public String validate(String msgId, String email, String code) {
        Object emailCode = redisTemplate.opsForValue().get(AUTH_CODE + msgId);
        if (emailCode == null) {
            return "请先发送验证码。";
        }
        log.info("validate.emailCode, msgId:{}", msgId);

        EmailCodeVO value = JSON.parseObject(emailCode.toString(), EmailCodeVO.class);
        String realEmail = value.getEmail();
        String realCode = value.getCode();

        if (!StringUtils.equals(realEmail, email)) {
            return "发送和校验的邮箱账号不一致。";
        }

        if (!StringUtils.equals(realCode, code)) {
            // 输错达到次数上限后验证码失效，需要重新发送
            Long errorTimes = redisTemplate.opsForValue().increment(AUTH_CODE_ERROR_TIMES + msgId);
            // getExpire returns seconds, so the counter expires when the code does. For example,
            // the fifth wrong entry makes errorTimes 5, which deletes the code, and the next call
            // reports that no code was sent.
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

/*
 * On a schedule, publishes a fixed placeholder email payload to email-content-exchange with
 * routing key email.content.*, but only when a profile named prod, pro or prd is active.
 */
package com.galsarex.message.service.impl;

import com.galsarex.message.dto.EmailContentDto;
import com.galsarex.message.rabbitmq.RabbitMessageSendService;
import com.galsarex.message.service.RabbitMqKeepAliveService;

import java.util.Arrays;

import javax.annotation.Resource;

import org.springframework.core.env.Environment;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service
public class RabbitMqKeepAliveServiceImpl implements RabbitMqKeepAliveService {

    public static final String DUMMY_RECEIVER = "dummymail@mail.example";

    public static final String DUMMY_CONTENT = "dummy";

    /**
     * One shared DTO, filled once in the static block, is sent on every tick.
     */
    private static final  EmailContentDto emailContentDto = new EmailContentDto();
    static {
        emailContentDto.setEmail(DUMMY_RECEIVER);
        emailContentDto.setContent(DUMMY_CONTENT);
    }

    @Resource
    private RabbitMessageSendService rabbitMessageSendService;

    @Resource
    private Environment env;

    /**
     * Runs every 60 s measured between start times, first 1 s after startup. findFirst sends at
     * most once per tick even when several matching profiles are active, and nothing is sent when
     * none is active.
     */
    @Override
    @Scheduled(fixedRate = 60000, initialDelay = 1000)
    public void publishMessage() {
        Arrays.stream(env.getActiveProfiles())
                .filter(activeProfile -> "prod".equals(activeProfile) || "pro".equals(activeProfile) || "prd".equals(activeProfile))
                .findFirst().ifPresent(activeProfile ->
                    rabbitMessageSendService.send("email-content-exchange", "email.content.*", emailContentDto)
                );
    }
}

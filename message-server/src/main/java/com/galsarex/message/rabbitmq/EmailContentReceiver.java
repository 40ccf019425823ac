/*
 * Takes email content messages from RabbitMQ and passes each one to the SMTP email service. Each
 * message is logged, given a default subject when its subject is blank, and then sent. Any failure
 * is only logged, so it never leaves the handler.
 */
package com.galsarex.message.rabbitmq;

import com.rabbitmq.client.Channel;
import com.galsarex.message.dto.EmailContentDto;
import com.galsarex.message.service.AuthSmtpEmailService;
import com.galsarex.message.utils.JsonUtils;

import java.util.Map;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.rabbit.annotation.Exchange;
import org.springframework.amqp.rabbit.annotation.Queue;
import org.springframework.amqp.rabbit.annotation.QueueBinding;
import org.springframework.amqp.rabbit.annotation.RabbitHandler;
import org.springframework.amqp.rabbit.annotation.RabbitListener;
import org.springframework.messaging.handler.annotation.Headers;
import org.springframework.messaging.handler.annotation.Payload;
import org.springframework.stereotype.Service;

/**
 * 旧版本：同一队列由 rabbitmq.receiver.EmailContentReceiver 监听，这里另取 bean 名称，监听不自动启动
 */
@Service("legacyEmailContentReceiver")
public class EmailContentReceiver {

    private static final Logger log = LoggerFactory.getLogger(EmailContentReceiver.class);

    @Resource
    private AuthSmtpEmailService authSmtpEmailService;

    /**
     * When this listener is started, Spring declares the durable queue, the topic exchange and a
     * binding on email.content.*, where the star matches exactly one word: email.content.plain
     * matches, email.content.a.b does not. With autoStartup false, it consumes nothing until its
     * container is started explicitly.
     */
    @RabbitListener(autoStartup = "false", bindings = @QueueBinding(value = @Queue(value = "email-content-queue", durable = "true"),
            exchange = @Exchange(value = "email-content-exchange", durable = "true", type = "topic"), key = "email.content.*"))
    @RabbitHandler
    public void onMessage(@Payload EmailContentDto emailContentDto, @Headers Map<String, Object> headers, Channel channel) {
        try {
            log.info("进入发送邮件内容方法。emailContentDto=={}", JsonUtils.obj2json(emailContentDto));
            // Blank covers null, empty and whitespace-only subjects; the default is set on the DTO
            // itself before it is sent.
            if (StringUtils.isBlank(emailContentDto.getSubject())) {
                emailContentDto.setSubject("票易通");
            }
            authSmtpEmailService.sendContent(emailContentDto);
        } catch (Exception e) {
            // Catching every exception keeps a failed send from being thrown back to the listener
            // container.
            log.error("EmailContentReceiver onMessage error:{}", e);
        }

    }
}

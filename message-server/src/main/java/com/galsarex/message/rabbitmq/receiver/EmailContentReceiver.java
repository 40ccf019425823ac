/*
 * Consumes email content messages from a durable queue on a durable topic exchange, and passes
 * each to the SMTP email service for delivery. A message whose content and recipient both equal a
 * fixed placeholder pair is dropped after a log line. Anything else is logged as JSON and sent.
 * Exceptions are caught and logged, so none reaches the listener container.
 */
package com.galsarex.message.rabbitmq.receiver;

import com.alibaba.fastjson.JSON;
import com.rabbitmq.client.Channel;
import com.galsarex.message.dto.EmailContentDto;
import com.galsarex.message.service.AuthSmtpEmailService;

import java.util.Map;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.core.ExchangeTypes;
import org.springframework.amqp.rabbit.annotation.Exchange;
import org.springframework.amqp.rabbit.annotation.Queue;
import org.springframework.amqp.rabbit.annotation.QueueBinding;
import org.springframework.amqp.rabbit.annotation.RabbitHandler;
import org.springframework.amqp.rabbit.annotation.RabbitListener;
import org.springframework.messaging.handler.annotation.Headers;
import org.springframework.messaging.handler.annotation.Payload;
import org.springframework.stereotype.Service;

@Service
public class EmailContentReceiver {
    private static final Logger log = LoggerFactory.getLogger(EmailContentReceiver.class);

    @Resource
    private AuthSmtpEmailService authSmtpEmailService;

    /**
     * Routing keys need exactly one word after email.content, as in email.content.notice.
     */
    @RabbitListener(bindings = @QueueBinding(value = @Queue(value = "email-content-queue", durable = "true"), exchange = @Exchange(value = "email-content-exchange", durable = "true",type = ExchangeTypes.TOPIC), key = "email.content.*"))
    @RabbitHandler
    public void onMessage(@Payload EmailContentDto emailContentDto, @Headers Map<String, Object> headers, Channel channel) {
        try {
            // Both fields must match, so a message with only one of them equal is sent normally. A
            // null payload skips this check.
            if(emailContentDto != null && "dummy".equals(emailContentDto.getContent()) && "dummymail@mail.example".equals(emailContentDto.getEmail())){
                log.info("Ignore_the_dummy_sending_email");
                return;
            }
            log.info("Listener received email content message: {}", JSON.toJSONString(emailContentDto));
            authSmtpEmailService.sendContent(emailContentDto);
        } catch (Exception e) {
            log.error("Failed to listen the email content message", e);
        }
    }
}

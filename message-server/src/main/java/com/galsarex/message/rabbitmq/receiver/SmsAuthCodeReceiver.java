/*
 * Consumes SMS verification code requests from a durable queue bound to a durable topic exchange,
 * and forwards each to the SMS auth code service. The payload is logged as JSON first. Any
 * exception from logging or sending is caught and logged, so the listener container never sees a
 * failure.
 */
package com.galsarex.message.rabbitmq.receiver;

import com.alibaba.fastjson.JSON;
import com.rabbitmq.client.Channel;
import com.galsarex.message.dto.SmsCodeEntity;
import com.galsarex.message.service.SmsAuthCodeService;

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
public class SmsAuthCodeReceiver {
    private static final Logger log = LoggerFactory.getLogger(SmsAuthCodeReceiver.class);

    @Resource
    private SmsAuthCodeService smsAuthCodeService;

    /**
     * The key pattern takes one word after sms.auth.code, so sms.auth.code.register matches while
     * sms.auth.code alone does not.
     */
    @RabbitListener(bindings = @QueueBinding(value = @Queue(value = "sms-auth-code-queue", durable = "true"), exchange = @Exchange(value = "sms-auth-code-exchange", durable = "true",type = ExchangeTypes.TOPIC), key = "sms.auth.code.*"))
    @RabbitHandler
    public void onMessage(@Payload SmsCodeEntity smsCodeEntity, @Headers Map<String, Object> headers, Channel channel) {
        try {
            log.info("Listener received sms verification code message: {}", JSON.toJSONString(smsCodeEntity));
            // A failed send is not retried here; only the error log records it.
            smsAuthCodeService.send(smsCodeEntity);
        } catch (Exception e) {
            log.error("Failed to listen the sms verification code message", e);
        }
    }
}

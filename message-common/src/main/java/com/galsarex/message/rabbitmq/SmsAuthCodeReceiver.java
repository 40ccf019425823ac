/*
 * Takes SMS verification-code requests from a durable topic queue, logs each as JSON and hands it
 * to SmsAuthCodeService.send. Any Exception inside the try block is caught and logged rather than
 * rethrown, so none reaches the listener container.
 */
package com.galsarex.message.rabbitmq;

import com.rabbitmq.client.Channel;
import com.galsarex.message.dto.SmsCodeEntity;
import com.galsarex.message.service.SmsAuthCodeService;
import com.galsarex.message.utils.JsonUtils;

import java.util.Map;

import javax.annotation.Resource;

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
 * description:短信验证码消息消费者
 */
@Service
public class SmsAuthCodeReceiver {

    private static final Logger log = LoggerFactory.getLogger(SmsAuthCodeReceiver.class);


    @Resource
    private SmsAuthCodeService smsAuthCodeService;

    /**
     * The queue, exchange and binding are declared from these annotations; the key matches one
     * word after sms.auth.code, e.g. sms.auth.code.register.
     */
    @RabbitListener(bindings = @QueueBinding(value = @Queue(value = "sms-auth-code-queue", durable = "true"), exchange = @Exchange(value = "sms-auth-code-exchange", durable = "true", type = "topic"),
            key = "sms.auth.code.*"))
    @RabbitHandler
    public void onMessage(@Payload SmsCodeEntity smsCodeEntity, @Headers Map<String, Object> headers, Channel channel) {
        try {
            log.info("进入消费方法，smsCodeEntity=={}", JsonUtils.obj2json(smsCodeEntity));

            // The entity is forwarded as received, with no checks in this class.
            smsAuthCodeService.send(smsCodeEntity);

        } catch (Exception e) {
            log.error("SmsAuthCodeReceiver onMessage error:{}", e);
        }

    }

}

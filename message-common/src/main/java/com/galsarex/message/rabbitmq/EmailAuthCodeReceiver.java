/*
 * Listens on a durable topic queue for email verification-code requests, logs each as JSON and
 * passes it to AuthSmtpEmailService.sendCode. Any Exception from logging or sending is caught and
 * logged, so none propagates back to the listener container.
 */
package com.galsarex.message.rabbitmq;

import com.rabbitmq.client.Channel;
import com.galsarex.message.dto.EmailAuthCodeEntity;
import com.galsarex.message.service.AuthSmtpEmailService;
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

@Service
public class EmailAuthCodeReceiver {

	private static final Logger log = LoggerFactory.getLogger(EmailAuthCodeReceiver.class);

	@Resource
	private AuthSmtpEmailService authSmtpEmailService;

	/**
	 * The binding declares the queue, the topic exchange and a key where * matches one word, e.g.
	 * email.auth.code.login.
	 */
	@RabbitListener(bindings = @QueueBinding(value = @Queue(value = "email-auth-code-queue", durable = "true"), exchange = @Exchange(value = "email-auth-code-exchange", durable = "true", type = "topic"),
			key = "email.auth.code.*"))
	@RabbitHandler
	public void onMessage(@Payload EmailAuthCodeEntity emailAuthCodeEntity, @Headers Map<String, Object> headers, Channel channel){
			try{
			log.info("进入消费方法，emailAuthCodeEntity=={}",JsonUtils.obj2json(emailAuthCodeEntity));
			// The payload goes to the service unchanged; no fields are checked here first.
			authSmtpEmailService.sendCode(emailAuthCodeEntity);
		} catch (Exception e) {
			log.error("EmailAuthCodeReceiver onMessage error:{}",e);
		}

	}

}

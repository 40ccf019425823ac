/*
 * Consumes outgoing SMS message requests from a durable topic queue, logs each as JSON and passes
 * it to SmsSendService.send. Any Exception is caught and logged, so none propagates back to the
 * listener container.
 */
package com.galsarex.message.rabbitmq;

import com.rabbitmq.client.Channel;
import com.galsarex.message.service.SmsSendService;
import com.galsarex.message.utils.JsonUtils;
import com.syletec.message.model.SmsMessageReq;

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
public class SmsMessageReceiver {

	private static final Logger log = LoggerFactory.getLogger(SmsMessageReceiver.class);

	@Resource
	private SmsSendService smsSendService;

	/**
	 * Dots in the key split words, so * matches exactly one word after sms.com.galsarex.message,
	 * e.g. sms.com.galsarex.message.notice, but not two more words.
	 */
	@RabbitListener(bindings = @QueueBinding(value = @Queue(value = "sms-com.galsarex.message-queue", durable = "true"), exchange = @Exchange(value = "sms-com.galsarex.message-exchange", durable = "true", type = "topic"),
			key = "sms.com.galsarex.message.*"))
	@RabbitHandler
	public void onMessage(@Payload SmsMessageReq smsMessageReq, @Headers Map<String, Object> headers, Channel channel){
			try{
			log.info("进入消费方法，smsMessageReq=={}",JsonUtils.obj2json(smsMessageReq));

			// The request reaches the service unchanged, with no checks here.
			smsSendService.send(smsMessageReq);

		} catch (Exception e) {
			log.error("SmsMessageReceiver onMessage error:{}",e);
		}

	}

}

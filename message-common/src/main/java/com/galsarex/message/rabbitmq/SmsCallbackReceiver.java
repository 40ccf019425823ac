/*
 * Receives batches of SMS delivery reports as a list and hands each report to
 * SmsSendRecordService.callbackProcess in list order. Queue, exchange and key come from
 * SmsCallbackReq constants, so the names match that class.
 */
package com.galsarex.message.rabbitmq;

import com.rabbitmq.client.Channel;
import com.galsarex.message.dto.SmsCallbackReq;
import com.galsarex.message.service.SmsSendRecordService;

import java.util.List;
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
public class SmsCallbackReceiver {

	private static final Logger log = LoggerFactory.getLogger(SmsCallbackReceiver.class);

	@Resource
	private SmsSendRecordService smsSendRecordService;


	@RabbitListener(bindings = @QueueBinding(value = @Queue(value = SmsCallbackReq.QUEUE_NAME, durable = "true"), exchange = @Exchange(value = SmsCallbackReq.EXCHANGE_NAME, durable = "true", type = "topic"),
			key = SmsCallbackReq.ROUTING_KEY))
	@RabbitHandler
	public void onMessage(@Payload List<SmsCallbackReq> list, @Headers Map<String, Object> headers, Channel channel){
		try{
			// A null or empty batch returns at once without logging.
			if(list == null || list.isEmpty()){
				return ;
			}
				// An exception from one report stops forEach, so later reports in the same list
				// are skipped; e.g. a failure at item 2 of 5 leaves items 3 to 5 unprocessed, and
				// only the log records it.
				list.stream().forEach(p -> {
					smsSendRecordService.callbackProcess(p);
				});

		} catch (Exception e) {
			log.error("SmsCallbackReceiver onMessage error:{}",e);
		}

	}
}

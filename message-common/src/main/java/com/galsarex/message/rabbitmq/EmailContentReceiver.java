/*
 * Listens on a durable topic queue for email content requests, fills in a default subject when
 * none is given, and passes the request to AuthSmtpEmailService.sendContent. Any Exception is
 * caught and logged, so none propagates back to the listener container.
 */
package com.galsarex.message.rabbitmq;

import com.rabbitmq.client.Channel;
import com.galsarex.message.service.AuthSmtpEmailService;
import com.galsarex.message.utils.JsonUtils;
import com.syletec.message.model.EmailContentReq;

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

@Service
public class EmailContentReceiver {

	private static final Logger log = LoggerFactory.getLogger(EmailContentReceiver.class);

	@Resource
	private AuthSmtpEmailService authSmtpEmailService;

	/**
	 * Topic key email.content.* accepts one word after the prefix, e.g. email.content.notice but
	 * not email.content.a.b.
	 */
	@RabbitListener(bindings = @QueueBinding(value = @Queue(value = "email-content-queue", durable = "true"), exchange = @Exchange(value = "email-content-exchange", durable = "true", type = "topic"),
			key = "email.content.*"))
	@RabbitHandler
	public void onMessage(@Payload EmailContentReq emailContentReq, @Headers Map<String, Object> headers, Channel channel){
			try{
			// Logged before the default is applied, so the log shows the subject as received.
			log.info("进入发送邮件内容方法。emailContentReq=={}",JsonUtils.obj2json(emailContentReq));

				// 未指定主题时使用默认主题
				if(StringUtils.isBlank(emailContentReq.getSubject())){
					// isBlank also covers null and whitespace-only subjects, e.g. "  " is
					// replaced; the payload object itself is changed before sending.
					emailContentReq.setSubject("示例平台");
				}
			authSmtpEmailService.sendContent(emailContentReq);
		} catch (Exception e) {
			log.error("EmailContentReceiver onMessage error:{}",e);
		}

	}

}

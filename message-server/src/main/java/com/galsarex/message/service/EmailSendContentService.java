/*
 * Routes an email request by the configured queue name: it sends directly over SMTP, publishes to
 * the message bus, or publishes to RabbitMQ.
 */
package com.galsarex.message.service;

import com.galsarex.message.dto.EmailContentDto;
import com.galsarex.message.rabbitmq.RabbitMessageSendService;
import com.galsarex.message.utils.QueueHolder;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class EmailSendContentService {

	private static final Logger log = LoggerFactory.getLogger(EmailSendContentService.class);

	@Resource
	private RabbitMessageSendService rabbitMessageSendService;

	@Resource
	private AuthSmtpEmailService authSmtpEmailService;

	@Resource
	private MessageBusService messageBusService;


	/**
	 * 邮件分发器，根据队列类型，调用相应的send
	 */
	public void send(EmailContentDto emailContentDto) {
		// "none" sends synchronously and discards the boolean result. "mb" publishes to the
		// message bus topic. Any other value, null included, goes to the RabbitMQ exchange with
		// routing key email.content.*.
		if ("none".equals(QueueHolder.getQueueName())) {
			authSmtpEmailService.sendContent(emailContentDto);
	    } else if ("mb".equals(QueueHolder.getQueueName())) {
			messageBusService.send(emailContentDto, "email-send");
		} else {
			rabbitMessageSendService.send("email-content-exchange", "email.content.*", emailContentDto);
		}
	}

}

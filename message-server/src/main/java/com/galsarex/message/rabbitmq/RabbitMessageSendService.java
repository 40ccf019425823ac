/*
 * Publishes a message to a RabbitMQ exchange through the injected template, and tags each send
 * with a fresh random correlation id. An I/O failure from the broker is logged, counted in the
 * global Micrometer registry and rethrown as a MessageCenterException with code 500. Any other
 * exception passes through unchanged.
 */
package com.galsarex.message.rabbitmq;

import com.galsarex.message.exception.MessageCenterException;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.Metrics;

import java.util.UUID;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.AmqpIOException;
import org.springframework.amqp.rabbit.connection.CorrelationData;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.stereotype.Service;

@Service
public class RabbitMessageSendService {
	private static final Logger log = LoggerFactory.getLogger(RabbitMessageSendService.class);

	/**
	 * Metric name for failed sends. Each exception class gets its own tag value, so the counts are
	 * split by class.
	 */
	public static final String ERROR_TAG_NAME = "tower.message.error.total";

	@Resource
	private RabbitTemplate rabbitTemplate;

	public void send(String exchange,String routingKey,Object message) {

		CorrelationData correlationData = new CorrelationData();
		correlationData.setId(UUID.randomUUID().toString());

		try {
			rabbitTemplate.convertAndSend(exchange,routingKey,message, correlationData);
		}catch (AmqpIOException e) {
			log.error(e.getLocalizedMessage());
			Counter.builder(ERROR_TAG_NAME)
					.tags("mq-error",e.getClass().getName())
					.register(Metrics.globalRegistry).increment();
			throw new MessageCenterException(500,e.getMessage());
		}
	}
}

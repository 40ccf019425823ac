/*
 * Publishes a message to a RabbitMQ exchange through the injected RabbitTemplate. Each send
 * carries a fresh correlation id. An AmqpIOException is logged, counted in a Micrometer counter
 * tagged with the exception class, and rethrown as a MessageCenterException with code 500.
 */
package com.galsarex.message.rabbitmq;

import com.galsarex.message.exception.MessageCenterException;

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
public class MessageSendService {
    private static final Logger log = LoggerFactory.getLogger(MessageSendService.class);
    public final static String ERROR_TAG_NAME = "tower.message.error.total";

    @Resource
    private RabbitTemplate rabbitTemplate;

    public void send(String exchange, String routingKey, Object message) {

        CorrelationData correlationData = new CorrelationData();
        // A new random UUID per call lets publisher confirms be matched to this one publish.
        correlationData.setId(UUID.randomUUID().toString());
        try {
            rabbitTemplate.convertAndSend(exchange, routingKey, message, correlationData);
        } catch (AmqpIOException e) {
            log.error(e.getLocalizedMessage());
            // The global registry keeps one counter series for each exception class name.
            Metrics.counter(ERROR_TAG_NAME, "mq-error", e.getClass().getName()).increment();
            // Only AmqpIOException is translated here; other exceptions from convertAndSend reach
            // the caller unchanged.
            throw new MessageCenterException(500, e.getMessage());
        }
    }
}

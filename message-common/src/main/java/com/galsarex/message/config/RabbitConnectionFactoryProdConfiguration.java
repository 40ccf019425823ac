/*
 * Under the prod profile only, supplies a JSON message converter and a RabbitMQ listener container
 * factory whose connections log in with credentials derived from an access key. The factory bean
 * takes the converter and the connection factory from the context, writes the derived username and
 * password into that connection factory, and builds listener containers that use both.
 */
package com.galsarex.message.config;

import com.alibaba.mq.amqp.utils.UserUtils;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import org.springframework.amqp.rabbit.config.SimpleRabbitListenerContainerFactory;
import org.springframework.amqp.rabbit.connection.CachingConnectionFactory;
import org.springframework.amqp.rabbit.listener.RabbitListenerContainerFactory;
import org.springframework.amqp.support.converter.Jackson2JsonMessageConverter;
import org.springframework.amqp.support.converter.MessageConverter;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;

/**
 * RabbitConnectionFactoryProdConfiguration
 *
 */
@Configuration
@Profile("prod")
public class RabbitConnectionFactoryProdConfiguration {

    @Value("${rabbit.access-secret}")
    private String accessKeySecret;

    @Value("${rabbit.access-key}")
    private String accessKeyId;

    @Value("${rabbit.owner-id}")
    private long resourceOwnerId;

    @Bean
    public MessageConverter jsonMessageConverter(){
        return new Jackson2JsonMessageConverter();
    }

    @Bean
    public RabbitListenerContainerFactory<?> rabbitListenerContainerFactoryProd(MessageConverter jsonMessageConverter, CachingConnectionFactory connectionFactory) {
        // The username combines the access key id with the resource owner id and is set on the
        // shared CachingConnectionFactory itself, so every user of that factory, not only
        // listeners, connects with it.
        String userName = UserUtils.getUserName(accessKeyId, resourceOwnerId);
        connectionFactory.setUsername(userName);
        connectionFactory.setPassword(getPassword());
        SimpleRabbitListenerContainerFactory factory = new SimpleRabbitListenerContainerFactory();
        factory.setConnectionFactory(connectionFactory);
        factory.setMessageConverter(jsonMessageConverter);
        // Each listener starts with one consumer and may grow to ten.
        factory.setConcurrentConsumers(1);
        factory.setMaxConcurrentConsumers(10);
        return factory;
    }

    /**
     * Checked key and algorithm errors become a RuntimeException, which fails creation of the
     * listener factory bean at startup.
     */
    private String getPassword() {
        try {
            return UserUtils.getPassord(accessKeySecret);
        } catch (InvalidKeyException | NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

}

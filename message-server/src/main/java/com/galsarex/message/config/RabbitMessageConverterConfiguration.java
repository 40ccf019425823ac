/*
 * Supplies the AMQP message converter for every profile except prod.
 */
package com.galsarex.message.config;

import java.util.Arrays;

import org.springframework.amqp.support.converter.MessageConverter;
import org.springframework.amqp.support.converter.SimpleMessageConverter;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;

/**
 * 非 prod 环境的消息转换：Java 序列化，只允许本程序的消息对象及其用到的 JDK 类型（prod 环境见 RabbitConnectionFactoryProdConfiguration 的 JSON 转换）
 */
@Configuration
@Profile("!prod")
public class RabbitMessageConverterConfiguration {

    @Bean
    public MessageConverter simpleMessageConverter() {
        SimpleMessageConverter converter = new SimpleMessageConverter();
        // Class names met during deserialization are matched against these patterns, and a body
        // holding a type outside them, such as a java.time value, is rejected. A payload that
        // starts using such a type needs its package added here.
        converter.setAllowedListPatterns(Arrays.asList("com.galsarex.message.*", "com.syletec.message.*", "java.util.*", "java.lang.*"));
        return converter;
    }
}

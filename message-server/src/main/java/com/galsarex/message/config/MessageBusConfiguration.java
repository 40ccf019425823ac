/*
 * Registers the message bus client as a Spring bean, built through the static MBClient.getInstance
 * factory from the address and token in ApplicationProperties.
 */
package com.galsarex.message.config;

import com.xforceplus.janus.message.sdk.MBClient;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class MessageBusConfiguration {
    // Logger for this class
    private static final Logger log = LoggerFactory.getLogger(MessageBusConfiguration.class);

    @Resource
    private ApplicationProperties applicationProperties;

    @Bean
    public MBClient getMBClient() {
        // Only the address is logged; the token does not appear in the log line.
        log.info("Got message bus address: [{}]", applicationProperties.getMessageBus().getAddress());
        return MBClient.getInstance(applicationProperties.getMessageBus().getAddress(), applicationProperties.getMessageBus().getToken());
    }

}

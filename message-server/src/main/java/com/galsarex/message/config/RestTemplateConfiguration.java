/*
 * Registers one RestTemplate bean with default settings, with no custom timeouts or interceptors,
 * for injection into other beans.
 */
package com.galsarex.message.config;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.client.RestTemplate;

@Configuration
public class RestTemplateConfiguration {

    @Bean
    public RestTemplate globalRestTemplate() {
        return new RestTemplate();
    }
}

/*
 * Binds configuration under the application prefix into nested groups for the queue, the message
 * bus, rate limits, SMS and AES. Each group is a final instance created with its defaults, so
 * Lombok generates no setter for it and Spring Boot fills it through its getter instead of
 * replacing it.
 */
package com.galsarex.message.config;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

/**
 * 应用配置(application.*)
 */
@Data
@Configuration
@ConfigurationProperties(prefix = "application")
public class ApplicationProperties {

    private final Queue queue = new Queue();

    private final MessageBus messageBus = new MessageBus();

    private final LimitRate limitRate = new LimitRate();

    private final Sms sms = new Sms();

    private final Aes aes = new Aes();

    /**
     * 队列类型：none(直接发送)，rabbit，mb(消息总线)
     */
    @Data
    public static class Queue {
        /**
         * Defaults to rabbit when the property is absent.
         */
        private String name = "rabbit";
    }

    @Data
    public static class MessageBus {
        private String address;
        private String token;
    }

    @Data
    public static class LimitRate {
        /**
         * Off by default, since it is a primitive boolean with no initializer.
         */
        private boolean enabled;
        /**
         * SMS and email each keep their own Counts, so every channel has its own per-minute,
         * per-hour and per-day limits under the single enabled switch.
         */
        private final Counts sms = new Counts();
        private final Counts email = new Counts();
    }

    @Data
    public static class Counts {
        /**
         * The defaults allow 1 per minute, 5 per hour and 10 per day, so the hourly limit of 5
         * applies long before 60 one-per-minute sends could add up.
         */
        private long maxCountsPerMinute = 1;
        private long maxCountsPerHour = 5;
        private long maxCountsPerDay = 10;
    }

    @Data
    public static class Sms {
        /**
         * 发送前是否校验模版
         */
        private boolean checkTemplate;
        /**
         * 已接入的短信供应商，按优先顺序
         */
        private List<String> suppliers = new ArrayList<>();
        private String defaultSupplier;
        private String defaultSignature;
    }

    @Data
    public static class Aes {
        private String password;
    }
}

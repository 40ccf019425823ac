/*
 * Boots the Spring application with Feign clients under the message package, scheduled tasks and
 * the file service enabled, and scans both the local and the tower packages for components.
 */
package com.galsarex.message;

import com.xforceplus.tower.storage.config.EnableFileService;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cloud.openfeign.EnableFeignClients;
import org.springframework.scheduling.annotation.EnableScheduling;

@EnableFeignClients("com.galsarex.message")
@SpringBootApplication(scanBasePackages = {"com.galsarex", "com.xforceplus.tower"})
@EnableScheduling
@EnableFileService
public class MessageCenterApplication {
    public static void main(String[] args) {
        // These JavaMail system properties are set before SpringApplication.run, so they are in
        // place before the context starts. They turn off splitting of long MIME parameters and
        // strict decoding of encoded text, and enable STARTTLS for SMTP.
        System.setProperty("mail.mime.splitlongparameters", "false");
        System.setProperty("mail.mime.decodetext.strict", "false");
        System.setProperty("mail.smtp.starttls.enable","true");    // 一种新式的STARTTLS安全方式
        SpringApplication.run(MessageCenterApplication.class, args);
    }
}

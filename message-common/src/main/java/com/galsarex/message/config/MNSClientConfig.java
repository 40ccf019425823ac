/*
 * Creates the Alibaba Cloud MNS client bean from the access id, access key and endpoint
 * properties; startup fails if any of the three placeholders cannot be resolved.
 */
package com.galsarex.message.config;

import com.aliyun.mns.client.CloudAccount;
import com.aliyun.mns.client.MNSClient;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class MNSClientConfig {

    @Value("${ali.mns.access-id}")
    private String accessId;

    @Value("${ali.mns.access-key}")
    private String accessKey;

    @Value("${ali.mns.endpoint}")
    private String mnsEndpoint;

    @Bean
    public MNSClient client(){
        CloudAccount account = new CloudAccount(accessId, accessKey, mnsEndpoint);
        return account.getMNSClient();
    }



}

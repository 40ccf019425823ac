/*
 * Sends one Aliyun CommonRequest with the caller's access key pair, using a new client for each
 * call.
 */
package com.galsarex.message.service.impl;

import com.aliyuncs.CommonRequest;
import com.aliyuncs.CommonResponse;
import com.aliyuncs.DefaultAcsClient;
import com.aliyuncs.IAcsClient;
import com.aliyuncs.profile.DefaultProfile;
import com.galsarex.message.service.AliyunSmsService;

import org.springframework.stereotype.Service;

/**
 * 阿里云短信服务
 *
 */
@Service
public class AliyunSmsServiceImpl implements AliyunSmsService {

    /**
     * Any exception from the call is rethrown wrapped in RuntimeException. The finally block shuts
     * the client down on success and on failure, so no client outlives a call.
     */
    @Override
    public CommonResponse handleRequest(String accessKeyId, String accessKeySecret, CommonRequest request) {

        DefaultProfile profile = getProfile(accessKeyId, accessKeySecret);
        IAcsClient client = new DefaultAcsClient(profile);
        CommonResponse response;
        try {
            response = client.getCommonResponse(request);
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            client.shutdown();
        }
        return response;
    }

    private DefaultProfile getProfile(String accessKeyId, String accessKeySecret) {

        // The region id is always "default"; only the key pair differs between calls.
        return DefaultProfile.getProfile("default", accessKeyId, accessKeySecret);

    }
}

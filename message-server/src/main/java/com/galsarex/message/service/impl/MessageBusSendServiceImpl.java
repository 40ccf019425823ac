/*
 * Publishes any object to the message bus as JSON through the injected MBClient, under a freshly
 * generated business number. It returns the client's response, and failures are logged rather than
 * thrown.
 */
package com.galsarex.message.service.impl;

import com.alibaba.fastjson.JSON;
import com.galsarex.message.service.MessageBusSendService;
import com.galsarex.message.utils.id.IdGenerator;
import com.xforceplus.janus.message.sdk.MBClient;
import com.xforceplus.janus.message.sdk.RequestMessage;
import com.xforceplus.janus.message.sdk.request.PubRequest;
import com.xforceplus.janus.message.sdk.response.PubResponse;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * 消息发送总线服务
 *
 */
@Service
public class MessageBusSendServiceImpl implements MessageBusSendService {

    private static final Logger log = LoggerFactory.getLogger(MessageBusSendServiceImpl.class);

    @Resource
    private MBClient mbClient;

    @Override
    public PubResponse send(Object message, String pubCode) {
        RequestMessage requestMessage = new RequestMessage();
        requestMessage.setBusinessNo(IdGenerator.generateRequestId());
        requestMessage.setContent(JSON.toJSONString(message));
        PubRequest pubRequest = new PubRequest(pubCode, requestMessage);
        // Stays null if pub throws, so callers get null on a call failure and a non-success
        // PubResponse on a rejected publish.
        PubResponse response = null;
        try {
            response = mbClient.pub(pubRequest);
            // Boolean.TRUE.equals treats a null success flag as a failure without unboxing it.
            if (!Boolean.TRUE.equals(response.getSuccess())) {
                log.error(response.getError());
            }
        } catch (Exception ex) {
            log.error("Failed to call message bus for message: " + JSON.toJSONString(message), ex);
        }
        return response;
    }
}

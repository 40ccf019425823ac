package com.galsarex.message.service;

import com.xforceplus.janus.message.sdk.response.PubResponse;

/**
 * 消息发送总线服务
 *
 */
public interface MessageBusSendService {

    /**
     * 发送消息总线
     *
     * @param message 消息体
     * @param pubCode 消息队列编码
     */
    PubResponse send(Object message, String pubCode);

}

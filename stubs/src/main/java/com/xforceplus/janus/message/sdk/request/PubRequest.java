package com.xforceplus.janus.message.sdk.request;

import com.xforceplus.janus.message.sdk.RequestMessage;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * 替身（stand-in）：janus 消息总线 SDK 的发布请求。
 */
@Data
@AllArgsConstructor
public class PubRequest {

    private String pubCode;

    private RequestMessage requestMessage;
}

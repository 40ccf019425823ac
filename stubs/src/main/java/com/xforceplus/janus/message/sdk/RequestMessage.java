package com.xforceplus.janus.message.sdk;

import lombok.Data;

/**
 * 替身（stand-in）：janus 消息总线 SDK 的发布消息。
 */
@Data
public class RequestMessage {

    private String businessNo;

    private String content;
}

package com.xforceplus.janus.message.sdk.response;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * 替身（stand-in）：janus 消息总线 SDK 的发布结果。
 */
@Data
@AllArgsConstructor
public class PubResponse {

    private Boolean success;

    private String error;
}

package com.xforceplus.janus.message.sdk.request;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * 替身（stand-in）：janus 消息总线 SDK 的确认请求。
 */
@Data
@AllArgsConstructor
public class AckRequest {

    private List<String> receiptHandles;
}

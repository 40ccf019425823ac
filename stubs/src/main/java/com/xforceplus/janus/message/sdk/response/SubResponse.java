package com.xforceplus.janus.message.sdk.response;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * 替身（stand-in）：janus 消息总线 SDK 的拉取结果。
 */
@Data
@AllArgsConstructor
public class SubResponse {

    private List<ResponseMessage> responseMessages;

    @Data
    @AllArgsConstructor
    public static class ResponseMessage {

        private String pubCode;

        private String businessNo;

        private String content;

        private String receiptHandle;
    }
}

/*
 * API-side copy of an SMS send record, filled by SmsSendRecord.toDTO, which copies properties of
 * matching names and types.
 */
package com.syletec.message.model;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;

/**
 * 短信发送记录
 */
@Data
public class SmsSendRecordDTO implements Serializable {

    private Long id;

    private Long appId;

    private Long tenantId;

    private String outId;

    private String phone;

    private String templateCode;

    private String content;

    /**
     * Uses the entity's status codes 1 to 5, while success, errCode and errMsg are separate fields
     * copied alongside it.
     */
    private int status;

    private String sendCode;

    private String message;

    private String sendBizId;

    private Date sendTime;

    private Date reportTime;

    private boolean success;

    private String errCode;

    private String errMsg;

    private Date createTime;
}

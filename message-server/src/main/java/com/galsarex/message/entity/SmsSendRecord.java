/*
 * JPA entity for one SMS send attempt. It tracks the request, the supplier's reply and the later
 * delivery report, and converts itself to SmsSendRecordDTO for the API.
 */
package com.galsarex.message.entity;

import com.syletec.message.model.SmsSendRecordDTO;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

import lombok.Data;

import org.springframework.beans.BeanUtils;

/**
 * 短信发送记录
 */
@Data
@Entity
public class SmsSendRecord implements Serializable {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Long appId;

    private Long tenantId;

    /**
     * 外部系统ID
     */
    private String outId;

    private String phone;

    /**
     * 模版代码
     */
    private String templateCode;

    /**
     * 验证码或模版参数(JSON)或短信内容
     */
    private String content;

    /**
     * 状态：1创建，2发送成功，3发送失败，4接收成功，5接收失败
     */
    private int status;

    /**
     * 供应商返回码
     */
    private String sendCode;

    /**
     * 供应商返回信息
     */
    private String message;

    /**
     * sendRequestId, smsSize and updateTime have no counterpart in SmsSendRecordDTO, so toDTO
     * leaves them out.
     */
    private String sendRequestId;

    private String sendBizId;

    private Date sendTime;

    private Date reportTime;

    /**
     * success is a primitive that reads false until it is set, and it is kept apart from status.
     */
    private boolean success;

    private String errCode;

    private String errMsg;

    private String smsSize;

    private Date createTime;

    private Date updateTime;

    /**
     * Copies by matching property name and type, so a field renamed here or in the DTO stops
     * transferring without raising any error.
     */
    public SmsSendRecordDTO toDTO() {
        SmsSendRecordDTO dto = new SmsSendRecordDTO();
        BeanUtils.copyProperties(this, dto);
        return dto;
    }
}

/*
 * Archive entity that keeps the id, status and create time of moved SMS records; its id is not
 * generated, so it must be assigned before saving.
 */
package com.galsarex.message.entity;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.Id;

import lombok.Data;

/**
 * 短信发送历史记录(表结构与sms_send_record相同，由转储任务写入)
 */
@Data
@Entity
public class SmsSendRecordHistory implements Serializable {

    @Id
    private Long id;

    private int status;

    private Date createTime;
}

/*
 * Adds the content file ID to the template request fields; EmailTemplate.toDTO fills all of them
 * by property copying.
 */
package com.syletec.message.model;

import java.io.Serializable;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 邮件模板
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class EmailTemplateDTO extends EmailTemplateReq implements Serializable {

    private Long fileId;
}

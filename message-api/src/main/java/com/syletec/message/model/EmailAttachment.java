/*
 * Describes one attachment by its file URL and the name shown for it; EmailContentDto carries a
 * list of these.
 */
package com.syletec.message.model;

import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;

import lombok.Data;

/**
 * 邮件附件
 */
@Data
public class EmailAttachment implements Serializable {

    @ApiModelProperty(value = "附件地址", example = "https://files.example/a.pdf")
    private String fileUrl;

    @ApiModelProperty(value = "附件显示名称", example = "发票")
    private String displayName;
}

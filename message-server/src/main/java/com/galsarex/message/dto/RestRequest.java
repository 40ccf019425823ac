/*
 * Minimal request body with one content string, described for Swagger.
 */
package com.galsarex.message.dto;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@Data public class RestRequest {

	@ApiModelProperty("消息内容")
	private String content;
}

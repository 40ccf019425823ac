/*
 * Callback request body that adds a publish code, the publisher's appKey and a receipt handle to
 * the fields inherited from RestRequest.
 */
package com.galsarex.message.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@ApiModel @Data public class CallbackRequest extends RestRequest {

	@ApiModelProperty("发布代码")
	private String pubCode;

	@ApiModelProperty("发布者appKey")
	private String pubAppKey;

	@ApiModelProperty("回执标记")
	private String receiptHandle;
}

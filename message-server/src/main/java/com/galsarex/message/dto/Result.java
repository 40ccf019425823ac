/*
 * Generic reply with a string code, a message and a data payload, with two factories for success
 * and server error.
 */
package com.galsarex.message.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@ApiModel @Data @NoArgsConstructor @AllArgsConstructor public class Result<T> {

	/**
	 * Codes are strings, so OK is "1" and not the int 1 of ResponseCodeEnum, and they must be
	 * compared with equals.
	 */
	public static final String OK = "1";
	public static final String SERVER_ERROR = "500";

	@ApiModelProperty("结果码")
	private String code;

	@ApiModelProperty("结果信息")
	private String message;

	@ApiModelProperty("结果数据")
	private T data;

	public static <T> Result<T> ok() {
		return new Result<>(OK, "成功", null);
	}

	/**
	 * Leaves data null and returns the given message to the caller unchanged.
	 */
	public static <T> Result<T> serverError(String message) {
		return new Result<>(SERVER_ERROR, message, null);
	}
}

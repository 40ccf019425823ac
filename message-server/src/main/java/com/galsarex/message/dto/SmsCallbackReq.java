/*
 * Holds one SMS delivery status report with snake_case field names, plus the broker exchange,
 * queue and routing-key names used to pass such reports along.
 */
package com.galsarex.message.dto;

import java.io.Serializable;

import lombok.Data;

@Data public class SmsCallbackReq implements Serializable {

	public static final String EXCHANGE_NAME = "sms-callback-exchange";
	public static final String QUEUE_NAME = "sms-callback-queue";
	/**
	 * When bound on a topic exchange, the * matches exactly one word, so sms.callback.ok matches
	 * but sms.callback.a.b does not.
	 */
	public static final String ROUTING_KEY = "sms.callback.*";

	/**
	 * 手机号
	 */
	private String phone_number;

	/**
	 * 发送时间
	 */
	private String send_time;

	/**
	 * 状态报告时间
	 */
	private String report_time;

	/**
	 * 是否成功
	 */
	private boolean success;

	/**
	 * 短信状态码
	 */
	private String err_code;

	/**
	 * 状态码的描述
	 */
	private String err_msg;

	/**
	 * 短信条数计费长度
	 */
	private String sms_size;

	/**
	 * 用户自定义内容，在短信回调中原样返回，获取到此内容，可对用户或业务进行唯一标识
	 */
	private String biz_id;

	/**
	 * 短信唯一标识
	 */
	private String out_id;
}

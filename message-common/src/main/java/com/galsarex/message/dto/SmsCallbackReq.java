/*
 * Describes one SMS delivery report as a Lombok data bean, and holds the exchange, queue and
 * routing-key names that SmsCallbackReceiver binds with.
 */
package com.galsarex.message.dto;

import java.io.Serializable;

import lombok.Data;

@Data
public class SmsCallbackReq implements Serializable {

	public final static String EXCHANGE_NAME = "sms-callback-exchange";

	/**
	 * In a topic exchange * matches one word, e.g. sms.callback.x.
	 */
	public final static String ROUTING_KEY = "sms.callback.*";

	public final static String QUEUE_NAME = "sms-callback-queue";

	private String phone_number;

	private String send_time;

	private String report_time;

	private boolean success;

	private String err_code;

	private String err_msg;

	private String sms_size;

	private String biz_id;

	private String out_id;


}

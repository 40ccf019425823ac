/*
 * Exposes two HTTP endpoints for SMS verification codes: one queues a send request on a message
 * broker and returns a generated message id, the other checks a submitted code against that id and
 * mobile number. Sending normalizes the number, checks the tenant id and send limits, then
 * publishes, while validation hands off to the check service and maps its answer onto the
 * response.
 */
package com.galsarex.message.controller;

import com.galsarex.message.common.PhoneUtils;
import com.galsarex.message.common.ResponseCode;
import com.galsarex.message.dto.SmsCodeEntity;
import com.galsarex.message.rabbitmq.MessageSendService;
import com.galsarex.message.service.SmsAuthCodeCheckService;
import com.galsarex.message.service.SmsSendRecordService;
import com.galsarex.message.utils.UUIDUtils;
import com.syletec.message.api.SmsAuthCodeApi;
import com.syletec.message.model.AuthCodeResp;
import com.syletec.message.model.SmsCodeReq;
import com.syletec.message.model.SmsValidateReq;
import com.syletec.message.model.SmsValidateResp;

import io.micrometer.core.instrument.util.StringUtils;

import javax.annotation.Resource;
import javax.validation.Valid;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class SmsAuthCodeController implements SmsAuthCodeApi {

	private static final Logger log = LoggerFactory.getLogger(SmsAuthCodeController.class);

	@Resource
	private MessageSendService messageSendService;

	@Resource
	private SmsAuthCodeCheckService smsAuthCodeCheckService;

	@Resource
	private SmsSendRecordService smsSendRecordService;

	/**
	 * The tenantId path variable is never read; only the tenant id inside the request body is
	 * checked and used.
	 */
	@Override
	public AuthCodeResp sendAuthCode(@PathVariable("tenantId") String tenantId,
			@RequestBody @Valid final SmsCodeReq smsCodeReq) {
		log.info("enter SmsAuthCodeController.sendAuthCode");
		AuthCodeResp result = new AuthCodeResp();

		// 格式化手机号
		smsCodeReq.setMobile(PhoneUtils.formatPhoneNumber(smsCodeReq.getMobile()));

		// The mobile is formatted before this check, so the limit check and the queued entity both
		// see the normalized number. A null or negative body tenant id is rejected with FAIL,
		// while zero passes.
		if (smsCodeReq.getTenantId() == null || smsCodeReq.getTenantId() < 0) {
			result.setCode(ResponseCode.FAIL.getCode());
			result.setDesc("租户ID不能为空");
			return result;
		}

		// 1.1 判断发送限制
		smsSendRecordService.checkSmsLimit(smsCodeReq.getTenantId(), smsCodeReq.getMobile());
		SmsCodeEntity smsCodeEntity = new SmsCodeEntity();
		BeanUtils.copyProperties(smsCodeReq, smsCodeEntity);

		// The id is set after the property copy, so it replaces any msgId copied from the request;
		// the caller later passes it back to validate together with the mobile and code.
		String msgId = UUIDUtils.randomUUID();
		smsCodeEntity.setMsgId(msgId);

		// 2 发送接受Mq消息
		messageSendService.send("sms-auth-code-exchange", "sms.auth.code.*", smsCodeEntity);

		result.setCode(ResponseCode.SUCCESS.getCode());
		result.setDesc(ResponseCode.SUCCESS.getDesc());
		result.setMsgId(msgId);

		return result;
	}

	@Override
	public SmsValidateResp validate(@PathVariable("tenantId") String tenantId,
			@RequestBody @Valid SmsValidateReq smsValidReq) {
		log.info("enter SmsMessageController.validate");
		SmsValidateResp result = new SmsValidateResp();
		result.setCode(ResponseCode.SUCCESS.getCode());
		result.setDesc(ResponseCode.SUCCESS.getDesc());

		// A blank message (null, empty or whitespace) means the code matched; any other text is
		// the reason, returned with check false while the response code stays SUCCESS. On an
		// exception the code becomes FAIL and check is left unset.
		try {
			String validateMessage = smsAuthCodeCheckService.validate(smsValidReq.getMsgId(), smsValidReq.getMobile(),
					smsValidReq.getCode());
			if (StringUtils.isBlank(validateMessage)) {
				result.setCheck(true);
			} else {
				result.setCheck(false);
				result.setDesc(validateMessage);
			}
		} catch (Exception e) {
			log.error("系统出现异常", e);

			result.setCode(ResponseCode.FAIL.getCode());
			result.setDesc("系统出现异常。");
		}

		return result;
	}
}

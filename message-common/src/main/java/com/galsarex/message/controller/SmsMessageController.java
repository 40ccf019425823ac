/*
 * Exposes an endpoint that queues a free-form SMS request on a message broker and one that pages
 * through stored send records. Sending keeps the auth-code endpoint's order: normalize the number,
 * reject a bad tenant id, run the limit check, then publish the request object itself, with no
 * message id returned.
 */
package com.galsarex.message.controller;

import com.galsarex.message.common.PhoneUtils;
import com.galsarex.message.common.ResponseCode;
import com.galsarex.message.entity.SmsSendRecord;
import com.galsarex.message.rabbitmq.MessageSendService;
import com.galsarex.message.service.SmsSendRecordService;
import com.syletec.message.api.SmsMessageApi;
import com.syletec.message.constant.ResponseCodeEnum;
import com.syletec.message.model.BaseStatus;
import com.syletec.message.model.DefaultResponse;
import com.syletec.message.model.SmsMessageReq;

import javax.annotation.Resource;
import javax.validation.Valid;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Page;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import org.apache.commons.lang3.math.NumberUtils;

@RestController
public class SmsMessageController implements SmsMessageApi {

  private static final Logger log = LoggerFactory.getLogger(SmsMessageController.class);

  @Resource private MessageSendService messageSendService;

  @Resource private SmsSendRecordService smsSendRecordService;

  /**
   * Only the body's tenant id is checked and used, and the path variable is ignored; null or
   * negative is rejected, zero passes.
   */
  @Override
  public BaseStatus send(
      @PathVariable("tenantId") String tenantId,
      @RequestBody @Valid final SmsMessageReq smsMessageReq) {
    log.info("enter SmsMessageController.send");
    BaseStatus result = new BaseStatus();

    // 格式化手机号
    smsMessageReq.setMobile(PhoneUtils.formatPhoneNumber(smsMessageReq.getMobile()));

    if (smsMessageReq.getTenantId() == null || smsMessageReq.getTenantId() < 0) {
      result.setCode(ResponseCode.FAIL.getCode());
      result.setDesc("租户ID不能为空");
      return result;
    }

    // 1.1 判断发送限制
    smsSendRecordService.checkSmsLimit(smsMessageReq.getTenantId(), smsMessageReq.getMobile());

    // 2 发送接受MQ消息
    messageSendService.send(
        "sms-com.galsarex.message-exchange", "sms.com.galsarex.message.*", smsMessageReq);

    // SUCCESS is set once the publish call returns; no delivery result is awaited here.
    result.setCode(ResponseCode.SUCCESS.getCode());
    result.setDesc(ResponseCode.SUCCESS.getDesc());

    return result;
  }

  @Override
  public DefaultResponse querySendResult(
      @PathVariable("tenantId") String tenantId,
      @RequestParam(name = "phoneNo", required = false) String phone,
      @RequestParam(name = "id", required = false) Long id,
      @RequestParam(name = "page", required = true) Integer pageNum,
      @RequestParam(name = "size", required = true) Integer pageSize) {
    // A numeric path value such as "42" filters by that tenant, "global" in any letter case passes
    // a null tenant id, and anything else returns PARAM_ERROR with no data. Phone and id are
    // optional and passed through as given, possibly null.
    Page<SmsSendRecord> result = null;
    if (NumberUtils.isNumber(tenantId)) {
      result = smsSendRecordService.querySendRecord(Long.valueOf(tenantId), phone, id, pageNum, pageSize);
    } else if ("global".equalsIgnoreCase(tenantId)) {
      result = smsSendRecordService.querySendRecord(null, phone, id, pageNum, pageSize);
    } else {
      return new DefaultResponse(ResponseCodeEnum.PARAM_ERROR, null);
    }
    return new DefaultResponse(ResponseCodeEnum.SUCCESS, result);
  }
}

/*
 * Declares the tenant-scoped SMS verification code flow. Posting a SmsCodeReq returns an
 * AuthCodeResp whose msgId must be sent back, together with the mobile number and the entered
 * code, in a SmsValidateReq to the validate endpoint. Both bodies are bean-validated.
 */
package com.syletec.message.api;

import com.syletec.message.model.AuthCodeResp;
import com.syletec.message.model.SmsCodeReq;
import com.syletec.message.model.SmsValidateReq;
import com.syletec.message.model.SmsValidateResp;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import javax.validation.Valid;

import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * Uses the same /{tenantId}/message/v1 prefix as the email code, content and template APIs, so the
 * paths differ only after it.
 */
@RequestMapping(value = "/{tenantId}/message/v1")
@Api(tags = "短信验证码API")
public interface SmsAuthCodeApi {

    @ApiOperation(value = "发送短信验证码", notes = "返回消息ID，校验时使用")
    @PostMapping("/sms/auth-code")
    AuthCodeResp sendAuthCode(@ApiParam(value = "租户ID", required = true) @PathVariable("tenantId") String tenantId,
                              @Valid @RequestBody SmsCodeReq smsCodeReq);

    @ApiOperation(value = "校验短信验证码")
    @PostMapping("/sms/auth-code/validate")
    SmsValidateResp validate(@ApiParam(value = "租户ID", required = true) @PathVariable("tenantId") String tenantId,
                             @Valid @RequestBody SmsValidateReq smsValidateReq);
}

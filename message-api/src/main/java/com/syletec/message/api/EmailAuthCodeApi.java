/*
 * Declares the tenant-scoped HTTP contract for email verification codes. A caller first posts a
 * send request and gets back a message ID, then posts that ID with the mailbox and the entered
 * code to the validate endpoint. Both request bodies are bean-validated before the implementation
 * runs.
 */
package com.syletec.message.api;

import com.syletec.message.model.AuthCodeResp;
import com.syletec.message.model.EmailAuthCodeReq;
import com.syletec.message.model.EmailValidateReq;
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
 * The tenantId path segment is bound as a required String argument on each method.
 */
@RequestMapping(value = "/{tenantId}/message/v1")
@Api(tags = "邮件验证码API")
public interface EmailAuthCodeApi {

    /**
     * The msgId in the returned AuthCodeResp is the value that EmailValidateReq must carry back.
     */
    @ApiOperation(value = "发送邮件验证码", notes = "返回消息ID，校验时使用")
    @PostMapping("/email/auth-code")
    AuthCodeResp sendAuthCode(@ApiParam(value = "租户ID", required = true) @PathVariable("tenantId") String tenantId,
                              @Valid @RequestBody EmailAuthCodeReq emailAuthCodeReq);

    /**
     * The reply uses SmsValidateResp, the same type the SMS validate endpoint returns, which adds
     * a boolean check field to code and desc.
     */
    @ApiOperation(value = "校验邮件验证码")
    @PostMapping("/email/auth-code/validate")
    SmsValidateResp validate(@ApiParam(value = "租户ID", required = true) @PathVariable("tenantId") String tenantId,
                             @Valid @RequestBody EmailValidateReq emailValidateReq);
}

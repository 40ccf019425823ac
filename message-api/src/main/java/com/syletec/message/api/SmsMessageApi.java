/*
 * Declares a single tenant-scoped endpoint that posts a bean-validated SmsMessageReq to /sms and
 * answers with a BaseStatus.
 */
package com.syletec.message.api;

import com.syletec.message.model.BaseStatus;
import com.syletec.message.model.SmsMessageReq;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import javax.validation.Valid;

import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;

@RequestMapping(value = "/{tenantId}/message/v1")
@Api(tags = "短信API")
public interface SmsMessageApi {

    /**
     * Unlike the SMS verification-code endpoint, no message ID is returned here, so the reply
     * carries only code and desc.
     */
    @ApiOperation(value = "发送短信", notes = "按模版参数或按内容发送")
    @PostMapping("/sms")
    BaseStatus send(@ApiParam(value = "租户ID", required = true) @PathVariable("tenantId") String tenantId,
                    @Valid @RequestBody SmsMessageReq smsMessageReq);
}

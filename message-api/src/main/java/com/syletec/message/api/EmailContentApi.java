/*
 * Declares two tenant-scoped email endpoints that take the same bean-validated EmailContentReq
 * body and differ only in how the reply is produced. send answers with a BaseStatus at once.
 * syncSend returns a DeferredResult that the implementation completes later.
 */
package com.syletec.message.api;

import com.syletec.message.model.BaseStatus;
import com.syletec.message.model.EmailContentReq;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import javax.validation.Valid;

import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.context.request.async.DeferredResult;

@RequestMapping(value = "/{tenantId}/message/v1")
@Api(tags = "邮件API")
public interface EmailContentApi {

    @ApiOperation(value = "发送邮件", notes = "按内容或按模版发送，异步")
    @PostMapping("/email")
    BaseStatus send(@ApiParam(value = "租户ID", required = true) @PathVariable("tenantId") String tenantId,
                    @Valid @RequestBody EmailContentReq emailContentReq);

    /**
     * With a DeferredResult return type, Spring MVC frees the request thread when the method
     * returns and writes the response only once a result is set or the result times out.
     */
    @ApiOperation(value = "同步发送邮件", notes = "邮件发送完成后返回结果，30秒超时")
    @PostMapping("/email/sync")
    DeferredResult<BaseStatus> syncSend(@ApiParam(value = "租户ID", required = true) @PathVariable("tenantId") String tenantId,
                                        @Valid @RequestBody EmailContentReq emailContentReq);
}

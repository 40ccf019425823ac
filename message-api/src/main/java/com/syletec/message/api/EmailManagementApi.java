/*
 * Declares tenant-scoped management endpoints for email send records under the separate
 * message-management path. They cover a paged, filterable listing, a lookup by record ID and a
 * resend by record ID. The listing and the lookup reply with a DefaultResponse, and the resend
 * replies with a BaseStatus.
 */
package com.syletec.message.api;

import com.syletec.message.model.BaseStatus;
import com.syletec.message.model.DefaultResponse;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import javax.validation.constraints.Max;
import javax.validation.constraints.Min;

import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

@RequestMapping(value = "/{tenantId}/message-management/v1")
@Api(tags = "邮件管理API")
@Validated
public interface EmailManagementApi {

    /**
     * The query parameter named account binds to the email argument. account and id are optional
     * filters, while page and size must be present.
     */
    @ApiOperation(value = "查询邮件发送结果列表")
    @GetMapping("/email")
    DefaultResponse querySendResult(@ApiParam(value = "租户ID", required = true) @PathVariable("tenantId") String tenantId,
                                    @RequestParam(name = "account", required = false) String email,
                                    @RequestParam(name = "id", required = false) Long id,
                                    @RequestParam(name = "page", required = true) @Min(1) Integer pageNum,
                                    @RequestParam(name = "size", required = true) @Min(1) @Max(200) Integer pageSize);

    @ApiOperation(value = "根据ID查询邮件发送记录")
    @GetMapping("/email/{id}")
    DefaultResponse queryEmailById(@ApiParam(value = "租户ID", required = true) @PathVariable("tenantId") String tenantId,
                                   @ApiParam(value = "邮件记录ID", required = true) @PathVariable("id") Long id);

    /**
     * Here the record ID travels as a query parameter, not as a path segment as in queryEmailById.
     */
    @ApiOperation(value = "重新发送邮件")
    @PostMapping("/email/again")
    BaseStatus reSend(@ApiParam(value = "租户ID", required = true) @PathVariable("tenantId") String tenantId,
                      @ApiParam(value = "邮件记录ID", required = true) @RequestParam(value = "id", required = false) Long id);
}

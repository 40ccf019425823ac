/*
 * Declares the tenant-scoped HTTP endpoints for SMS records: paging through send results, fetching
 * one record by its external system ID, and resending a stored message by ID. @Validated lets
 * Spring method validation apply the @Min and @Max bounds on the parameters before an
 * implementation runs.
 */
package com.syletec.message.api;

import com.syletec.message.model.AuthCodeResp;
import com.syletec.message.model.DefaultResponse;
import com.syletec.message.model.SmsSendRecordDTO;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import javax.validation.constraints.Max;
import javax.validation.constraints.Min;

import org.springframework.http.MediaType;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * Every mapping below is relative to this prefix, and the first path segment binds to tenantId.
 * For example, GET /t1/message-management/v1/sms reaches querySendResults with tenantId "t1".
 */
@RequestMapping(value = "/{tenantId}/message-management/v1")
@Api(tags = "短信管理API")
@Validated
public interface SmsManagementApi {

    /**
     * 查询信息发送结果
     */
    @ApiOperation(value = "查询短信发送结果列表", notes = "返回短信发送结果列表")
    @ApiImplicitParams({
            // phoneNo and id are optional filters, and page and size are required. The constraints
            // on the parameters reject page 0 and any size outside 1 to 200, such as 201, during
            // validation rather than in the implementation.
            @ApiImplicitParam(name = "tenantId", value = "租户id", required = true),
            @ApiImplicitParam(name = "phoneNo", value = "手机号", required = false),
            @ApiImplicitParam(name = "id", value = "ID", required = false),
            @ApiImplicitParam(name = "page", value = "页码，从1开始", required = true),
            @ApiImplicitParam(name = "size", value = "每页数量，不能超过200", required = true),
    })
    @RequestMapping(value = "/sms", method = RequestMethod.GET, produces = MediaType.APPLICATION_JSON_UTF8_VALUE)
    public DefaultResponse querySendResults(
            @PathVariable("tenantId") String tenantId,
            @RequestParam(name = "phoneNo", required = false) String phoneNo,
            @RequestParam(name = "id", required = false) Long id,
            @RequestParam(name = "page", required = true) @Min(1L) Integer page,
            @RequestParam(name = "size", required = true) @Min(1) @Max(200) Integer size);

    /**
     * Both path variables are unnamed, so Spring binds them by parameter name. Unlike the list
     * query, the DTO is returned directly rather than wrapped in DefaultResponse.
     */
    @ApiOperation("根据外部系统ID检索短信发送记录")
    @GetMapping("/sms-record/{outId}")
    public SmsSendRecordDTO findSmsSendRecord(@ApiParam(value = "租户ID", required = true) @PathVariable String tenantId,
                                              @ApiParam(value = "外部系统ID", required = true) @PathVariable String outId);

    /**
     * POST /{tenantId}/message-management/v1/sms/again takes the stored message ID as a required
     * query parameter and returns an AuthCodeResp instead of the DefaultResponse used by the list
     * query.
     */
    @RequestMapping(value = "/sms/again", method = RequestMethod.POST, produces = MediaType.APPLICATION_JSON_UTF8_VALUE)
    @ApiOperation(value = "重新发送短信")
    public AuthCodeResp resend(@ApiParam(value = "tenantId", required = true) @PathVariable("tenantId") String tenantId,
                               @ApiParam(value = "消息ID", required = true) @RequestParam(value = "id", required = true) Long id);
}

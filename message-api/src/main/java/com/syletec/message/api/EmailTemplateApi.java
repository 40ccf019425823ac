/*
 * Declares tenant-scoped endpoints for email templates. They save a template (creating or updating
 * it according to the body's id), delete or fetch one by template ID, list templates in two
 * filtered ways keyed by appId, and check whether an appId and templateCode pair exists.
 * Class-level validation enforces the paging bounds on both listings, and the save body is
 * bean-validated.
 */
package com.syletec.message.api;

import com.syletec.message.model.DefaultResponse;
import com.syletec.message.model.EmailTemplateDTO;
import com.syletec.message.model.EmailTemplateReq;
import com.syletec.message.model.PageResult;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import javax.validation.Valid;
import javax.validation.constraints.Max;
import javax.validation.constraints.Min;

import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

@RequestMapping(value = "/{tenantId}/message/v1")
@Api(tags = "邮件模板API")
@Validated
public interface EmailTemplateApi {

    @ApiOperation(value = "保存邮件模板", notes = "id为空时新建，否则更新")
    @PostMapping("/email-templates")
    DefaultResponse saveTemplate(@ApiParam(value = "租户ID", required = true) @PathVariable("tenantId") String tenantId,
                                 @Valid @RequestBody EmailTemplateReq emailTemplateReq);

    /**
     * Deletion is addressed by the path ID alone; appId is not part of this request.
     */
    @ApiOperation(value = "删除邮件模板")
    @DeleteMapping("/email-templates/{id}")
    DefaultResponse deleteTemplateById(@ApiParam(value = "租户ID", required = true) @PathVariable("tenantId") String tenantId,
                                       @ApiParam(value = "模板ID", required = true) @PathVariable("id") Long id);

    /**
     * appId is required, while templateCode, templateName and templateType may be omitted. Paging
     * uses pageNum from 1 and pageSize from 1 to 200, and the reply is an untyped DefaultResponse.
     */
    @ApiOperation(value = "分页查询邮件模板")
    @GetMapping("/email-templates/page")
    DefaultResponse pageQuery(@ApiParam(value = "租户ID", required = true) @PathVariable("tenantId") String tenantId,
                              @RequestParam(name = "appId") Long appId,
                              @RequestParam(name = "templateCode", required = false) String templateCode,
                              @RequestParam(name = "templateName", required = false) String templateName,
                              @RequestParam(name = "templateType", required = false) Integer templateType,
                              @RequestParam(name = "pageNum") @Min(1) Integer pageNum,
                              @RequestParam(name = "pageSize") @Min(1) @Max(200) Integer pageSize);

    /**
     * Takes the same filters and bounds as pageQuery, but its paging parameters are named page and
     * size. The reply is a bare PageResult of EmailTemplateDTO with list and total, without the
     * code and message wrapper of DefaultResponse.
     */
    @ApiOperation(value = "查询邮件模板列表")
    @GetMapping("/email-templates")
    PageResult<EmailTemplateDTO> find(@ApiParam(value = "租户ID", required = true) @PathVariable("tenantId") String tenantId,
                                      @RequestParam(name = "appId") Long appId,
                                      @RequestParam(name = "templateCode", required = false) String templateCode,
                                      @RequestParam(name = "templateName", required = false) String templateName,
                                      @RequestParam(name = "templateType", required = false) Integer templateType,
                                      @RequestParam(name = "page") @Min(1) Integer page,
                                      @RequestParam(name = "size") @Min(1) @Max(200) Integer size);

    /**
     * Unlike pageQuery, this response is typed, so its result field holds an EmailTemplateDTO,
     * which carries fileId on top of the request fields.
     */
    @ApiOperation(value = "根据ID查询邮件模板")
    @GetMapping("/email-templates/{id}")
    DefaultResponse<EmailTemplateDTO> queryTemplateById(@ApiParam(value = "租户ID", required = true) @PathVariable("tenantId") String tenantId,
                                                        @ApiParam(value = "模板ID", required = true) @PathVariable("id") Long id);

    /**
     * Both appId and templateCode are required, so existence is checked per application and code,
     * and the Boolean answer arrives in the result field.
     */
    @ApiOperation(value = "邮件模板是否存在")
    @GetMapping("/email-templates/exists")
    DefaultResponse<Boolean> exists(@ApiParam(value = "租户ID", required = true) @PathVariable("tenantId") String tenantId,
                                    @RequestParam(name = "appId") Long appId,
                                    @RequestParam(name = "templateCode") String templateCode);
}

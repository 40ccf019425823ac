/*
 * Exposes tenant- and app-scoped REST endpoints that create, read, page, update and physically
 * delete SMS templates. Create and update copy the path tenant and the query appId onto the DTO,
 * convert it with SmsTemplate.of, and pass it to SmsTemplateService, whose BaseStatus is returned
 * to the client. Reads go straight to the template DAO and convert entities back to DTOs. A paged
 * search by external code first resolves that code to an internal code through the audit DAO.
 * Deletion by external code picks a supplier-specific SmsTemplateSupplierService bean from the
 * Spring context, based on the account configured for the app and tenant.
 */
package com.galsarex.message.controller;

import com.galsarex.message.common.ResponseCode;
import com.galsarex.message.dao.SmsTemplateAuditDao;
import com.galsarex.message.dao.SmsTemplateDao;
import com.galsarex.message.entity.SmsSupplierAccount;
import com.galsarex.message.entity.SmsTemplate;
import com.galsarex.message.entity.SmsTemplateAudit;
import com.galsarex.message.service.SmsSupplierAccountService;
import com.galsarex.message.service.SmsTemplateService;
import com.galsarex.message.service.SmsTemplateSupplierService;
import com.syletec.message.model.BaseStatus;
import com.syletec.message.model.PageResult;
import com.syletec.message.model.SmsTemplateDTO;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import javax.validation.Valid;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Unchecked warnings are suppressed for the raw Collections.EMPTY_LIST passed to PageImpl.
 */
@SuppressWarnings("unchecked")
@RestController
@RequestMapping("/{tenantId}/message/v1")
@Api(tags = "短信模版管理API")
public class SmsTemplateMgmtController {

    private static final Logger log = LoggerFactory.getLogger(SmsTemplateMgmtController.class);

    /**
     * Used at runtime to fetch the supplier-specific template service bean by name.
     */
    @Resource
    private ApplicationContext applicationContext;

    @Resource
    private SmsTemplateDao smsTemplateDao;

    @Resource
    private SmsTemplateAuditDao smsTemplateAuditDao;

    @Resource
    private SmsTemplateService smsTemplateService;

    @Resource
    private SmsSupplierAccountService smsSupplierAccountService;

    @ApiOperation("新建短信模版")
    @PostMapping("/sms-templates")
    public BaseStatus create(
            @ApiParam(value = "租户ID", required = true) @PathVariable("tenantId") String tenantId,
            @ApiParam(value = "应用ID", required = true) @RequestParam("appId") Long appId,
            @ApiParam(value = "短信模版信息", required = true) @Valid @RequestBody SmsTemplateDTO dto) {
        // The id is cleared, so create always hands the service a template without an id, whatever
        // the body carries.
        dto.setId(null);
        dto.setAppId(appId);
        dto.setTenantId(Long.parseLong(tenantId));
        return smsTemplateService.save(SmsTemplate.of(dto));
    }

    @ApiOperation("根据内部短信模版代码查询短信模版")
    @GetMapping("/sms-templates/{code}")
    public SmsTemplateDTO find(
            @ApiParam(value = "租户ID", required = true) @PathVariable("tenantId") String tenantId,
            @ApiParam(value = "应用ID", required = true) @RequestParam("appId") Long appId,
            @ApiParam(value = "内部模版代码", required = true) @PathVariable("code") String code) {
        // Lookup is by tenant, app and internal code. A null from the DAO becomes a null response
        // body rather than an error.
        SmsTemplate domain = smsTemplateDao.findByTenantIdAndAppIdAndCode(Long.parseLong(tenantId), appId, code);
        return domain != null ? domain.toDTO() : null;
    }

    @ApiOperation("分页查询短信模版列表")
    @GetMapping("/sms-templates")
    public PageResult<SmsTemplateDTO> find(
            @ApiParam(value = "租户ID", required = true) @PathVariable("tenantId") String tenantId,
            @ApiParam(value = "应用ID", required = true) @RequestParam("appId") Long appId,
            @ApiParam("内部模版代码") @RequestParam(value = "code", required = false) String code,
            @ApiParam("外部模版代码") @RequestParam(value = "externalCode", required = false) String externalCode,
            @ApiParam("名称") @RequestParam(value = "name", required = false) String name,
            @ApiParam("类型") @RequestParam(value = "type", required = false) String type,
            @ApiParam("是否可用") @RequestParam(value = "enabled", required = false) Boolean enabled,
            @ApiParam("是否审核") @RequestParam(value = "audited", required = false) Boolean audited,
            Pageable pageable) {
        Page<SmsTemplate> page;
        // A non-empty externalCode takes precedence: it is mapped to an internal code through its
        // audit record, and the code parameter is then ignored.
        if (StringUtils.isNotEmpty(externalCode)) {
            SmsTemplateAudit templateAudit = smsTemplateAuditDao.findByExternalCode(externalCode);
            if (templateAudit != null) {
                // The audit record's internal code replaces the code filter, while name, type,
                // enabled and audited still apply within this app and tenant.
                page = smsTemplateDao.find(pageable, appId, Long.parseLong(tenantId),
                        templateAudit.getCode(), name, type, enabled, audited);
            } else {
                // When no audit record exists for the external code, an empty page with total 0 is
                // returned without querying templates. This PageImpl carries no paging information
                // from the request.
                page = new PageImpl<>(Collections.EMPTY_LIST);
            }
        } else {
            page = smsTemplateDao.find(pageable, appId, Long.parseLong(tenantId), code, name, type, enabled, audited);
        }
        // Each entity is converted with toDTO. The total comes from the page rather than from the
        // list size, so it counts matches across all pages.
        List<SmsTemplateDTO> DTOs = page.getContent().stream().map(e -> e.toDTO()).collect(Collectors.toList());
        return new PageResult<SmsTemplateDTO>(DTOs, page.getTotalElements());
    }

    @ApiOperation("更新短信模版")
    @PutMapping("/sms-templates")
    public BaseStatus update(
            @ApiParam(value = "租户ID", required = true) @PathVariable("tenantId") String tenantId,
            @ApiParam(value = "应用ID", required = true) @RequestParam("appId") Long appId,
            @ApiParam(value = "短信模版信息", required = true) @Valid @RequestBody SmsTemplateDTO dto) {
        // The id in the body is kept and selects the template to update; the service's save is
        // shared with create.
        dto.setAppId(appId);
        dto.setTenantId(Long.parseLong(tenantId));
        return smsTemplateService.save(SmsTemplate.of(dto));
    }

    @ApiOperation(value = "根据短信内部代码物理删除短信模版", notes = "测试环境可以使用，生产环境禁用")
    @DeleteMapping("/sms-templates/{code}")
    public BaseStatus delete(
            @ApiParam(value = "租户ID", required = true) @PathVariable("tenantId") String tenantId,
            @ApiParam(value = "应用ID", required = true) @RequestParam("appId") Long appId,
            @ApiParam(value = "短信内部代码", required = true) @PathVariable("code") String code) {
        // Only the code reaches the service; the tenantId and appId parameters are not used by
        // this method.
        return smsTemplateService.delete(code);
    }

    @ApiOperation(value = "根据短信外部代码物理删除短信模版", notes = "测试环境可以使用，生产环境禁用")
    @DeleteMapping("/sms-templates/external/{code}")
    public BaseStatus deleteByExternalCode(
            @ApiParam(value = "租户ID", required = true) @PathVariable("tenantId") String tenantId,
            @ApiParam(value = "应用ID", required = true) @RequestParam("appId") Long appId,
            @ApiParam(value = "短信外部代码", required = true) @PathVariable("code") String code) {
        // The account configured for this app and tenant decides which supplier handles the
        // deletion.
        SmsSupplierAccount account = smsSupplierAccountService.getAccount(appId, Long.parseLong(tenantId));
        if (account != null) {
            // The bean name is the supplier value followed by Template, so supplier x resolves to
            // bean xTemplate. getBean throws if no bean of that name and type exists.
            SmsTemplateSupplierService smsTemplateSupplierService = applicationContext.getBean(
                    account.getSupplier() + "Template", SmsTemplateSupplierService.class);
            return smsTemplateSupplierService.delete(code, account);
        } else {
            // When there is no account, a FAIL status with the message 无该账号 is returned instead of
            // an exception.
            return new BaseStatus(ResponseCode.FAIL.getCode(), "无该账号");
        }
    }
}

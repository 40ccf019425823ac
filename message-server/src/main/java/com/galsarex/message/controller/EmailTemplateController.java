/*
 * Exposes create/update, delete, search and lookup endpoints for email templates under
 * EmailTemplateApi. Persistence goes through EmailTemplateService, except the existence check,
 * which goes straight to EmailTemplateDao. The write, delete and single-read calls parse the
 * tenant id string and turn any exception into a PARAM_ERROR response carrying the exception
 * message. The two search methods build the same query-by-example probe and page request:
 * pageQuery returns the raw page of entities, and find converts each row to a DTO.
 */
package com.galsarex.message.controller;

import com.galsarex.message.common.TenantConstants;
import com.galsarex.message.dao.EmailTemplateDao;
import com.galsarex.message.entity.EmailTemplate;
import com.galsarex.message.service.EmailTemplateService;
import com.syletec.message.api.EmailTemplateApi;
import com.syletec.message.constant.ResponseCodeEnum;
import com.syletec.message.model.DefaultResponse;
import com.syletec.message.model.EmailTemplateDTO;
import com.syletec.message.model.EmailTemplateReq;
import com.syletec.message.model.PageResult;

import io.micrometer.core.instrument.util.StringUtils;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import javax.validation.Valid;
import javax.validation.constraints.Max;
import javax.validation.constraints.Min;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.data.domain.Example;
import org.springframework.data.domain.ExampleMatcher;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class EmailTemplateController implements EmailTemplateApi {

    private static final Logger log = LoggerFactory.getLogger(EmailTemplateController.class);

    @Resource
    private EmailTemplateService emailTemplateService;
    @Resource
    private EmailTemplateDao emailTemplateDao;

    /**
     * Copies the request's same-named properties onto a fresh entity and lets the service choose
     * between insert and update. The response stays SUCCESS with a null result unless the tenant
     * parse or the save throws.
     */
    @Override
    public DefaultResponse saveTemplate(String tenantId, @Valid EmailTemplateReq emailTemplateReq) {
        DefaultResponse result = new DefaultResponse(ResponseCodeEnum.SUCCESS, null);
        EmailTemplate emailTemplate = new EmailTemplate();
        BeanUtils.copyProperties(emailTemplateReq, emailTemplate);
        try {
            emailTemplateService.saveOrUpdateById(TenantConstants.parseTenantId(tenantId), emailTemplate);
        } catch (Exception e) {
            result.setCode(ResponseCodeEnum.PARAM_ERROR.getCode());
            result.setMessage(e.getMessage());
        }
        return result;
    }

    /**
     * Uses the same error wrapping as saveTemplate: a failure while parsing the tenant or deleting
     * is reported as PARAM_ERROR with the exception's message instead of being thrown.
     */
    @Override
    public DefaultResponse deleteTemplateById(String tenantId, Long id) {
        DefaultResponse result = new DefaultResponse(ResponseCodeEnum.SUCCESS, null);
        try {
            emailTemplateService.deleteById(TenantConstants.parseTenantId(tenantId), id);
        } catch (Exception e) {
            result.setCode(ResponseCodeEnum.PARAM_ERROR.getCode());
            result.setMessage(e.getMessage());
        }
        return result;
    }

    @Override
    public DefaultResponse pageQuery(String tenantId, Long appId, String templateCode, String templateName,
            Integer templateType,
            @Min(1) Integer pageNum, @Min(1) @Max(200) Integer pageSize) {
        // Pages are requested 1-based but Spring Data pages are 0-based, hence pageNum - 1. For
        // example, pageNum 3 with pageSize 20 gives page index 2, which is rows 40 to 59 ordered
        // by id, highest id first.
        Sort sort = Sort.by(Sort.Direction.DESC, "id");
        Pageable pageable = PageRequest.of(pageNum - 1, pageSize, sort);

        // The entity serves as a query-by-example probe. Blank strings and a null type are left
        // unset, so under the default matcher those properties are not filtered on.
        EmailTemplate emailTemplate = new EmailTemplate();
        emailTemplate.setAppId(appId);
        if (!StringUtils.isBlank(templateCode)) {
            emailTemplate.setTemplateCode(templateCode);
        }
        if (Objects.nonNull(templateType)) {
            emailTemplate.setTemplateType(templateType);
        }
        if (!StringUtils.isBlank(templateName)) {
            emailTemplate.setTemplateName(templateName);
        }
        // appId, templateCode and templateType must equal the probe values, while templateName
        // matches any stored name that contains the given text.
        ExampleMatcher matcher = ExampleMatcher.matching()
                .withMatcher("appId", ExampleMatcher.GenericPropertyMatchers.exact())
                .withMatcher("templateCode", ExampleMatcher.GenericPropertyMatchers.exact())
                .withMatcher("templateName", ExampleMatcher.GenericPropertyMatchers.contains())
                .withMatcher("templateType", ExampleMatcher.GenericPropertyMatchers.exact());
        Example<EmailTemplate> example = Example.of(emailTemplate, matcher);

        Page<EmailTemplate> page = emailTemplateService.findAll(example, pageable);

        return new DefaultResponse(ResponseCodeEnum.SUCCESS, page);
    }

    /**
     * Runs the same probe and paging as pageQuery, then maps each entity on the page through
     * toDTO. It returns only the converted rows and the total match count across all pages.
     */
    @Override
    public PageResult<EmailTemplateDTO> find(String tenantId, Long appId, String templateCode, String templateName,
            Integer templateType,
            Integer page, Integer size) {

        Sort sort = Sort.by(Sort.Direction.DESC, "id");
        Pageable pageable = PageRequest.of(page - 1, size, sort);

        EmailTemplate emailTemplate = new EmailTemplate();
        emailTemplate.setAppId(appId);
        if (!StringUtils.isBlank(templateCode)) {
            emailTemplate.setTemplateCode(templateCode);
        }
        if (Objects.nonNull(templateType)) {
            emailTemplate.setTemplateType(templateType);
        }
        if (!StringUtils.isBlank(templateName)) {
            emailTemplate.setTemplateName(templateName);
        }
        ExampleMatcher matcher = ExampleMatcher
                .matching()
                .withMatcher("appId", ExampleMatcher.GenericPropertyMatchers.exact())
                .withMatcher("templateCode", ExampleMatcher.GenericPropertyMatchers.exact())
                .withMatcher("templateName", ExampleMatcher.GenericPropertyMatchers.contains())
                .withMatcher("templateType", ExampleMatcher.GenericPropertyMatchers.exact());
        Example<EmailTemplate> example = Example.of(emailTemplate, matcher);

        Page<EmailTemplate> pageResult = emailTemplateService.findAll(example, pageable);

        List<EmailTemplateDTO> contents = pageResult.getContent().stream()
                .map(EmailTemplate::toDTO)
                .collect(Collectors.toList());

        return new PageResult<>(contents, pageResult.getTotalElements());
    }

    @Override
    public DefaultResponse<EmailTemplateDTO> queryTemplateById(String tenantId, Long id) {
        // A missing template is not an error: a null from the service gives SUCCESS with a null
        // result. Only an exception switches the code to PARAM_ERROR.
        DefaultResponse<EmailTemplateDTO> result = new DefaultResponse<>(ResponseCodeEnum.SUCCESS, null);
        try {
            EmailTemplate emailTemplate = emailTemplateService.findById(TenantConstants.parseTenantId(tenantId), id);
            result.setResult(emailTemplate != null ? emailTemplate.toDTO() : null);
        } catch (Exception e) {
            result.setCode(ResponseCodeEnum.PARAM_ERROR.getCode());
            result.setMessage(e.getMessage());
        }
        return result;
    }

    /**
     * Asks the DAO directly by appId and template code. There is no try/catch here, so an
     * exception from the lookup propagates instead of becoming a PARAM_ERROR response.
     */
    @Override
    public DefaultResponse<Boolean> exists(String tenantId, Long appId, String templateCode) {
        boolean result = emailTemplateDao.existsByAppIdAndTemplateCode(appId, templateCode);
        return new DefaultResponse<>(ResponseCodeEnum.SUCCESS, result);
    }
}

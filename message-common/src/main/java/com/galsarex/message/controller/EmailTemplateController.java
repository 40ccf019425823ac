/*
 * Exposes create, update, delete, lookup and paged search of email templates, delegating storage
 * to EmailTemplateService. The search builds a Spring Data query-by-example probe from the
 * optional filters and returns a page sorted by id, highest first.
 */
package com.galsarex.message.controller;

import com.galsarex.message.entity.EmailTemplate;
import com.galsarex.message.service.EmailTemplateService;
import com.syletec.message.api.EmailTemplateApi;
import com.syletec.message.constant.ResponseCodeEnum;
import com.syletec.message.model.DefaultResponse;
import com.syletec.message.model.EmailTemplateReq;

import io.micrometer.core.instrument.util.StringUtils;

import java.util.Objects;
import java.util.Optional;

import javax.validation.Valid;
import javax.validation.constraints.Max;
import javax.validation.constraints.Min;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Example;
import org.springframework.data.domain.ExampleMatcher;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.web.bind.annotation.RestController;

/**
 * 邮件模板
 *
 */
@RestController
public class EmailTemplateController implements EmailTemplateApi {

    private static final Logger log = LoggerFactory.getLogger(EmailTemplateController.class);

    /**
     * Limit in bytes, not characters, checked by checkEmailTemplate before any save.
     */
    private static final int TEMPLATE_SIZE_LIMIT = 50000;

    @Autowired
    private EmailTemplateService emailTemplateService;

    @Override
    public DefaultResponse saveTemplate(String tenantId, @Valid EmailTemplateReq emailTemplateReq) {
        DefaultResponse result = new DefaultResponse(ResponseCodeEnum.SUCCESS, null);
        EmailTemplate emailTemplate = new EmailTemplate();
        // Properties are copied before validation, but nothing is saved unless the check passes.
        BeanUtils.copyProperties(emailTemplateReq, emailTemplate);

        try {
            checkEmailTemplate(emailTemplateReq);
            emailTemplateService.saveOrUpdateById(emailTemplate);
        } catch (Exception e) {
            result.setCode(ResponseCodeEnum.PARAM_ERROR.getCode());
            result.setMessage(e.getMessage());
        }
        return result;
    }

    @Override
    public DefaultResponse deleteTemplateById(String tenantId, Long id) {
        DefaultResponse result = new DefaultResponse(ResponseCodeEnum.SUCCESS, null);
        // Replies SUCCESS whenever deleteById returns without throwing.
        emailTemplateService.deleteById(id);
        return result;
    }

    @Override
    public DefaultResponse pageQueryTemplateListByAppId(String tenantId,
                                                        Long appId,
                                                        String templateCode,
                                                        String templateName,
                                                        Integer templateType,
                                                        @Min(1) Integer pageNum,
                                                        @Min(1) @Max(200)Integer pageSize) {
        //倒序
        Sort sort = new Sort(Sort.Direction.DESC, "id");
        // Callers count pages from 1 and PageRequest from 0, so page 1 becomes index 0; the
        // constraints keep pageSize within 1 to 200.
        Pageable request = PageRequest.of(pageNum - 1, pageSize, sort);
        EmailTemplate emailTemplate = new EmailTemplate();
        // appId is set even when null; the default matcher ignores null probe properties, so a
        // null appId or a skipped filter adds no condition for that field.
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

        // templateName matches as a substring, so "order" finds "new order notice"; appId,
        // templateCode and templateType must match exactly.
        ExampleMatcher matcher = ExampleMatcher.matching()
            .withMatcher("appId", ExampleMatcher.GenericPropertyMatchers.exact())
            .withMatcher("templateCode", ExampleMatcher.GenericPropertyMatchers.exact())
            .withMatcher("templateName", ExampleMatcher.GenericPropertyMatchers.contains())
            .withMatcher("templateType", ExampleMatcher.GenericPropertyMatchers.exact());
        Example<EmailTemplate> example = Example.of(emailTemplate, matcher);

        Page<EmailTemplate> pageList = emailTemplateService.findAll(example, request);

        return new DefaultResponse(ResponseCodeEnum.SUCCESS, pageList);
    }

    @Override
    public DefaultResponse queryTemplateById(String tenantId, Long id) {
        // When no template has the id, the reply is still SUCCESS with a null result.
        DefaultResponse<EmailTemplate> result = new DefaultResponse(ResponseCodeEnum.SUCCESS, null);
        Optional<EmailTemplate> emailTemplateOptional = emailTemplateService.findById(id);
        emailTemplateOptional.ifPresent(e -> result.setResult(e));
        return result;
    }

    private void checkEmailTemplate(EmailTemplateReq emailTemplateReq) throws Exception {
        if (Objects.nonNull(emailTemplateReq.getTemplateContent())) {
            // getBytes uses the platform default charset; under UTF-8, 20000 Chinese characters
            // take 60000 bytes and are refused. Null content skips the check.
            if (emailTemplateReq.getTemplateContent().getBytes().length > TEMPLATE_SIZE_LIMIT) {
                throw new Exception("模板内容过长，最多5万字节");
            }
        }
    }
}

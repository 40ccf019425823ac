/*
 * Offers REST endpoints to create, read, list and update SMS signatures under
 * /{tenantId}/message/v1/sms-signatures, passing each call straight to SmsSignatureDao. Every
 * endpoint requires tenantId and appId, but no method body uses either, so reads and writes are
 * not narrowed by tenant or app here. Create clears the id before saving, while update saves the
 * body as received.
 */
package com.galsarex.message.controller;

import com.galsarex.message.dao.SmsSignatureDao;
import com.galsarex.message.entity.SmsSignature;
import com.syletec.message.model.PageResult;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.Optional;

import javax.annotation.Resource;
import javax.validation.Valid;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RequestMapping("/{tenantId}/message/v1")
@Api(tags = {"短信签名管理API"})
@RestController
public class SmsSignatureMgmtController {

    private static final Logger log = LoggerFactory.getLogger(SmsSignatureMgmtController.class);

    @Resource
    private SmsSignatureDao smsSignatureDao;

    @ApiOperation(value = "新建短信签名")
    @PostMapping("/sms-signatures")
    public void create(@ApiParam(value = "租户ID", required = true) @PathVariable("tenantId") String tenantId,
                       @ApiParam(value = "应用ID", required = true) @RequestParam("appId") Long appId,
                       @ApiParam(value = "短信签名信息", required = true) @Valid @RequestBody SmsSignature domain) {
        // Clearing the id stops a client-supplied id from choosing an existing row to save over.
        domain.setId(null);
        smsSignatureDao.save(domain);
    }

    @ApiOperation(value = "根据ID查询短信签名")
    @GetMapping("/sms-signatures/{id}")
    public SmsSignature find(@ApiParam(value = "租户ID", required = true) @PathVariable("tenantId") String tenantId,
                             @ApiParam(value = "应用ID", required = true) @RequestParam("appId") Long appId,
                             @ApiParam(value = "短信签名ID", required = true) @PathVariable("id") Long id) {
        Optional<SmsSignature> domain = smsSignatureDao.findById(id);
        // An unknown id yields null rather than an error.
        return domain.orElse(null);
    }

    @ApiOperation(value = "分页查询短信签名列表")
    @GetMapping("/sms-signatures")
    public PageResult<SmsSignature> find(@ApiParam(value = "租户ID", required = true) @PathVariable("tenantId") String tenantId,
                                         @ApiParam(value = "应用ID", required = true) @RequestParam("appId") Long appId,
                                         @ApiParam(value = "签名") @RequestParam(value = "signature", required = false) String signature,
                                         @ApiParam(value = "是否可用") @RequestParam(value = "enabled", required = false) Boolean enabled,
                                         Pageable pageable) {
        // The optional signature and enabled filters are passed to the DAO as given, possibly
        // null. Spring binds Pageable from the request's paging parameters.
        Page<SmsSignature> results = smsSignatureDao.findBySignatureAndEnabled(pageable, signature, enabled);
        // Repackages the Spring page as its current content plus the total element count across
        // all pages.
        return new PageResult<>(results.getContent(), results.getTotalElements());
    }

    @ApiOperation(value = "更新短信签名")
    @PutMapping("/sms-signatures")
    public void update(@ApiParam(value = "租户ID", required = true) @PathVariable("tenantId") String tenantId,
                       @ApiParam(value = "应用ID", required = true) @RequestParam("appId") Long appId,
                       @ApiParam(value = "短信签名信息", required = true) @Valid @RequestBody SmsSignature domain) {
        // The id is not cleared, unlike in create, so the id in the body decides which stored
        // signature the save applies to.
        smsSignatureDao.save(domain);
    }
}

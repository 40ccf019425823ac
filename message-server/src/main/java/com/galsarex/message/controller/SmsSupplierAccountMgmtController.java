/*
 * Exposes tenant- and app-scoped REST endpoints that create, read, page and update SMS supplier
 * account records, plus a trigger that refreshes the account service's local cache. The tenant
 * comes from the URL path as a string and is parsed to a long, and appId comes from a query
 * parameter. Both are written onto the entity, so the request body cannot choose them. Create and
 * update each check through the DAO that only one record exists per appId, tenantId and supplier
 * before saving. Passwords are stored AES-encrypted with the key from application properties.
 */
package com.galsarex.message.controller;

import com.galsarex.message.config.ApplicationProperties;
import com.galsarex.message.dao.SmsSupplierAccountDao;
import com.galsarex.message.entity.SmsSupplierAccount;
import com.galsarex.message.service.SmsSupplierAccountService;
import com.galsarex.message.utils.AesUtils;
import com.syletec.message.model.PageResult;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.Objects;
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

/**
 * Unchecked warnings are suppressed for the raw PageResult built in the paged query.
 */
@SuppressWarnings("unchecked")
@RestController
@RequestMapping("/{tenantId}/message/v1")
@Api(tags = "短信供应商账号管理API")
public class SmsSupplierAccountMgmtController {

    private static final Logger log = LoggerFactory.getLogger(SmsSupplierAccountMgmtController.class);

    /**
     * Supplies the AES key, through getAes().getPassword(), that is used to encrypt and decrypt
     * account passwords.
     */
    @Resource
    private ApplicationProperties applicationProperties;

    @Resource
    private SmsSupplierAccountDao smsSupplierAccountDao;

    /**
     * Used only by the cache refresh endpoint.
     */
    @Resource
    private SmsSupplierAccountService smsSupplierAccountService;

    @ApiOperation("新建短信供应商账号")
    @PostMapping("/sms-supplier-accounts")
    public void create(
            @ApiParam(value = "租户ID", required = true) @PathVariable("tenantId") String tenantId,
            @ApiParam(value = "应用ID", required = true) @RequestParam("appId") Long appId,
            @ApiParam(value = "短信供应商账号信息", required = true) @Valid @RequestBody SmsSupplierAccount domain) {
        // Clearing the id keeps a client-supplied id from reaching save, so create always saves a
        // record without an id.
        domain.setId(null);
        domain.setAppId(appId);
        // Long.parseLong throws NumberFormatException for a non-numeric tenant path segment, which
        // aborts the request before any lookup.
        domain.setTenantId(Long.parseLong(tenantId));

        // Uniqueness is checked on the triple appId, tenantId and supplier. Any existing match,
        // whatever its id, rejects the create with a RuntimeException.
        Optional<SmsSupplierAccount> existingOne = smsSupplierAccountDao.findByAppIdAndTenantIdAndSupplier(
                domain.getAppId(), domain.getTenantId(), domain.getSupplier());
        if (existingOne.isPresent()) {
            throw new RuntimeException("数据重复，已经存在同样appId[" + domain.getAppId() + "],tenantId[" + domain.getTenantId()
                    + "]和supplier[" + domain.getSupplier() + "]的记录!");
        }

        // The plaintext password from the body is replaced by its AES ciphertext under the
        // configured key, so only the encrypted form is saved.
        domain.setPassword(AesUtils.encrypt(domain.getPassword(), applicationProperties.getAes().getPassword()));

        smsSupplierAccountDao.save(domain);
    }

    @ApiOperation("根据ID查询短信供应商账号")
    @GetMapping("/sms-supplier-accounts/{id}")
    public SmsSupplierAccount find(
            @ApiParam(value = "租户ID", required = true) @PathVariable("tenantId") String tenantId,
            @ApiParam(value = "应用ID", required = true) @RequestParam("appId") Long appId,
            @ApiParam(value = "短信供应商ID", required = true) @PathVariable("id") Long id) {
        // The record is returned only if both its appId and its tenantId match the request. A
        // missing id and a record that belongs to another app or tenant both yield null, so
        // callers cannot tell the two cases apart.
        Optional<SmsSupplierAccount> domain = smsSupplierAccountDao.findById(id)
                .filter(account -> appId.equals(account.getAppId()) && Long.valueOf(tenantId).equals(account.getTenantId()));
        return domain.orElse(null);
    }

    @ApiOperation("分页查询短信供应商账号列表")
    @GetMapping("/sms-supplier-accounts")
    public PageResult<SmsSupplierAccount> find(
            @ApiParam(value = "租户ID", required = true) @PathVariable("tenantId") String tenantId,
            @ApiParam(value = "应用ID", required = true) @RequestParam("appId") Long appId,
            @ApiParam("供应商") @RequestParam(value = "supplier", required = false) String supplier,
            @ApiParam("是否可用") @RequestParam(value = "enabled", required = false) Boolean enabled,
            Pageable pageable) {
        Page<SmsSupplierAccount> results = smsSupplierAccountDao.findByAppIdAndTenantIdAndSupplierAndEnabled(
                pageable, appId, Long.parseLong(tenantId), supplier, enabled);
        // Only the page content and the total element count are passed on; page number and size
        // are not part of the result.
        return new PageResult(results.getContent(), results.getTotalElements());
    }

    @ApiOperation("更新短信供应商账号")
    @PutMapping("/sms-supplier-accounts")
    public void update(
            @ApiParam(value = "租户ID", required = true) @PathVariable("tenantId") String tenantId,
            @ApiParam(value = "应用ID", required = true) @RequestParam("appId") Long appId,
            @ApiParam(value = "短信供应商账号信息", required = true) @Valid @RequestBody SmsSupplierAccount domain) {
        // Unlike create, the id from the body is kept, and it decides which record is updated.
        domain.setAppId(appId);
        domain.setTenantId(Long.parseLong(tenantId));

        Optional<SmsSupplierAccount> existingOne = smsSupplierAccountDao.findByAppIdAndTenantIdAndSupplier(
                domain.getAppId(), domain.getTenantId(), domain.getSupplier());
        // only another record with the same appId, tenantId and supplier counts as a duplicate
        if (existingOne.isPresent() && !Objects.equals(existingOne.get().getId(), domain.getId())) {
            throw new RuntimeException("数据重复，已经存在同样appId[" + domain.getAppId() + "],tenantId[" + domain.getTenantId()
                    + "]和supplier[" + domain.getSupplier() + "]的记录!");
        }

        // The target must exist under the same appId and tenantId, otherwise the update fails with
        // a 数据不存在 RuntimeException. This check runs after the duplicate check, so a duplicate
        // conflict is reported first.
        Optional<SmsSupplierAccount> existing = smsSupplierAccountDao.findById(domain.getId())
                .filter(account -> appId.equals(account.getAppId()) && domain.getTenantId().equals(account.getTenantId()));
        if (!existing.isPresent()) {
            throw new RuntimeException("数据不存在!");
        }

        // The incoming password and the stored one are both decrypted with the configured key and
        // compared. Only when they differ is the incoming value encrypted before saving; otherwise
        // it is saved as sent.
        String newDecrypted = AesUtils.decrypt(domain.getPassword(), applicationProperties.getAes().getPassword());
        String oldDecrypted = AesUtils.decrypt(existing.get().getPassword(), applicationProperties.getAes().getPassword());
        if (!oldDecrypted.equals(newDecrypted)) {
            domain.setPassword(AesUtils.encrypt(domain.getPassword(), applicationProperties.getAes().getPassword()));
        }

        smsSupplierAccountDao.save(domain);
    }

    @ApiOperation("刷新账号本地缓存")
    @PutMapping("/sms-supplier-accounts/cache")
    public String refreshLocalCache() {
        // Returns the service's result string unchanged.
        return smsSupplierAccountService.refreshLocalCache();
    }
}

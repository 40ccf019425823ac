/*
 * Keeps an in-memory cache of enabled SMS supplier accounts and resolves which account a request
 * should use. refreshLocalCache loads the enabled accounts, decrypts their passwords, and splits
 * them into one default account per supplier and accounts keyed "supplier-appId-tenantId". The
 * refresh runs at bean start-up and again at minute 0 of every hour. The lookups read only the two
 * cached maps. They prefer a tenant's own account, then an account shared by the whole
 * application, then a supplier default.
 */
package com.galsarex.message.service.impl;

import com.galsarex.message.config.ApplicationProperties;
import com.galsarex.message.dao.SmsSupplierAccountDao;
import com.galsarex.message.entity.SmsSupplierAccount;
import com.galsarex.message.service.SmsSupplierAccountService;
import com.galsarex.message.utils.AesUtils;
import com.galsarex.message.utils.NetworkUtils;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Resource;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service
public class SmsSupplierAccountServiceImpl implements SmsSupplierAccountService, InitializingBean {

    private static final Logger log = LoggerFactory.getLogger(SmsSupplierAccountServiceImpl.class);

    private static final String DELIMITER = "-";

    /**
     * Both maps are replaced as a whole on refresh rather than edited, so a reader sees either the
     * old set or the new set of accounts.
     */
    private Map<String, SmsSupplierAccount> supplierDefaultAccountMap = new ConcurrentHashMap<>();
    private Map<String, SmsSupplierAccount> userAccountMap = new ConcurrentHashMap<>();

    @Resource
    private ApplicationProperties applicationProperties;
    @Resource
    private SmsSupplierAccountDao smsSupplierAccountDao;

    @Override
    @Scheduled(cron = "0 0/60 * * * ?")
    public void afterPropertiesSet() {
        refreshLocalCache();
    }

    @Override
    public synchronized String refreshLocalCache() {
        final List<SmsSupplierAccount> domains = smsSupplierAccountDao.findByEnabledIsTrue();
        // When no account is enabled, the old maps are left in place and only a message is
        // returned.
        if (CollectionUtils.isEmpty(domains)) {
            return "No account!";
        }

        Map<String, SmsSupplierAccount> localSupplierDefaultAccountMap = new ConcurrentHashMap<>();
        Map<String, SmsSupplierAccount> localUserAccountMap = new ConcurrentHashMap<>();
        for (SmsSupplierAccount domain : domains) {
            // 解密
            domain.setPassword(AesUtils.decrypt(domain.getPassword(), applicationProperties.getAes().getPassword()));

            // An account with appId 0 and tenantId 0 is its supplier's default. A second default
            // for the same supplier aborts the refresh before the swap, so the previous cache
            // stays active.
            if (domain.getAppId() == 0L && domain.getTenantId() == 0L) {
                if (!localSupplierDefaultAccountMap.containsKey(domain.getSupplier())) {
                    localSupplierDefaultAccountMap.put(domain.getSupplier(), domain);
                } else {
                    throw new IllegalStateException("Found duplicated default sms supplier account record!");
                }
            } else {
                // 某个应用下所有用户共享的账号
                // 某个应用下某个用户独享的账号
                localUserAccountMap.put(domain.getSupplier() + DELIMITER + domain.getAppId() + DELIMITER + domain.getTenantId(), domain);
            }
        }

        // The new maps are published only after every row is processed, so a refresh that fails
        // part way changes nothing.
        supplierDefaultAccountMap = localSupplierDefaultAccountMap;
        userAccountMap = localUserAccountMap;

        log.info("Refreshed sms supplier accounts local cache");
        return "Refreshed sms supplier accounts local cache on ".concat(NetworkUtils.INTRANET_IP);
    }

    @Override
    public SmsSupplierAccount getAccount(Long appId, Long tenantId) {

        // A null id becomes 0, so a call with a null tenantId looks up the application-wide
        // account.
        appId = appId == null ? 0L : appId;
        tenantId = tenantId == null ? 0L : tenantId;

        // 优先判断某个应用下某个用户独享的账号
        for (String supplier : applicationProperties.getSms().getSuppliers()) {
            final SmsSupplierAccount privateAccount = userAccountMap.get(supplier + DELIMITER + appId + DELIMITER + tenantId);
            if (privateAccount != null) {
                return privateAccount;
            }
        }
        // 再判断某个应用下所有用户共享的账号
        for (String supplier : applicationProperties.getSms().getSuppliers()) {
            final SmsSupplierAccount appAccount = userAccountMap.get(supplier + DELIMITER + appId + DELIMITER + 0L);
            if (appAccount != null) {
                return appAccount;
            }
        }
        // If the default supplier has no default account, this throws NullPointerException rather
        // than returning null.
        return Objects.requireNonNull(supplierDefaultAccountMap.get(applicationProperties.getSms().getDefaultSupplier()));
    }

    @Override
    public SmsSupplierAccount getAccount(String supplier, Long appId, Long tenantId) {

        appId = appId == null ? 0L : appId;
        tenantId = tenantId == null ? 0L : tenantId;

        // Same precedence as the other getAccount, but limited to the named supplier. If that
        // supplier has no default account, the method returns null.
        final SmsSupplierAccount privateAccount = userAccountMap.get(supplier + DELIMITER + appId + DELIMITER + tenantId);
        if (privateAccount != null) {
            return privateAccount;
        }

        final SmsSupplierAccount appAccount = userAccountMap.get(supplier + DELIMITER + appId + DELIMITER + 0L);
        if (appAccount != null) {
            return appAccount;
        }

        return supplierDefaultAccountMap.get(supplier);
    }
}

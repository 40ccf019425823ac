package com.galsarex.message.service;

import com.galsarex.message.entity.SmsSupplierAccount;

import org.springframework.stereotype.Service;

/**
 * 短信供应商服务
 *
 */
@Service
public interface SmsSupplierAccountService {
    /**
     * 获取供应商账号
     * @param appId 应用系统唯一编码
     * @param tenantId 租户id
     * @return
     */
    SmsSupplierAccount getAccount(Long appId, Long tenantId);

    /**
     * 获取供应商账号
     * @param supplier 供应商
     * @param appId 应用系统唯一编码
     * @param tenantId 租户id
     * @return
     */
    SmsSupplierAccount getAccount(String supplier, Long appId, Long tenantId);

    /**
     * Returns a String whose meaning is set by the implementation. The send path here reads
     * accounts only through getAccount.
     */
    String refreshLocalCache();
}

/*
 * Contract each SMS supplier bean implements; SmsSendService picks one by bean name and returns
 * its boolean result.
 */
package com.galsarex.message.service;

import com.galsarex.message.entity.SmsSendRecord;
import com.galsarex.message.entity.SmsSupplierAccount;

public interface SmsSupplierSendService {

    boolean send(SmsSendRecord sendRecord, SmsSupplierAccount account, String externalTemplateCode, String mobile, String param, String signature);
}

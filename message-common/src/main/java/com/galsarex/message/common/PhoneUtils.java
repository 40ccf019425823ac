/*
 * Checks and normalizes a phone number, throwing MessageCenterException with the FAIL code when it
 * is blank or malformed.
 */
package com.galsarex.message.common;

import com.galsarex.message.exception.MessageCenterException;

import io.micrometer.core.instrument.util.StringUtils;

/**
 * 手机号码校验工具
 *
 */
public class PhoneUtils {


    public static String formatPhoneNumber(String phone){

        if (StringUtils.isBlank(phone)) {
            throw new MessageCenterException(ResponseCode.FAIL.getCode(), "手机号码不能为空");
        }
        phone = phone.trim();
        // matches() needs the whole trimmed string to be 11 digits starting with 1: "12345678901"
        // passes, "+8612345678901" fails.
        if(!phone.matches("1\\d{10}")){
            throw new MessageCenterException(ResponseCode.FAIL.getCode(), "手机号码格式错误");
        }

        return phone;
    }
}

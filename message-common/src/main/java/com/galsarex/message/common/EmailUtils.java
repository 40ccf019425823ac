/*
 * Checks and normalizes an email address, throwing MessageCenterException with the FAIL code on
 * bad input.
 */
package com.galsarex.message.common;

import com.galsarex.message.exception.MessageCenterException;

import io.micrometer.core.instrument.util.StringUtils;

/**
 * 邮箱账号校验工具
 *
 */
public class EmailUtils {

    public static String formatEmail(String email){

        if (StringUtils.isBlank(email)) {
            throw new MessageCenterException(ResponseCode.FAIL.getCode(), "邮箱账号不能为空");
        }
        // Trims before the format check, so " a@b " returns "a@b"; the only format rule is that an
        // @ appears.
        email = email.trim();
        if(!email.contains("@")){
            throw new MessageCenterException(ResponseCode.FAIL.getCode(), "邮箱账号格式错误");
        }

        return email;
    }
}

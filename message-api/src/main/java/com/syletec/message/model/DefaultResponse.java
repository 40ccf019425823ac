/*
 * Generic response envelope made of an int code, a message and a typed result payload.
 */
package com.syletec.message.model;

import com.syletec.message.constant.ResponseCodeEnum;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 通用返回
 */
@Data
@NoArgsConstructor
public class DefaultResponse<T> implements Serializable {

    private int code;

    private String message;

    private T result;

    /**
     * Takes code and message from the enum, so SUCCESS with a list yields code 1, the SUCCESS
     * message and that list; a null responseCode throws NullPointerException.
     */
    public DefaultResponse(ResponseCodeEnum responseCode, T result) {
        this.code = responseCode.getCode();
        this.message = responseCode.getMessage();
        this.result = result;
    }
}

package com.xforceplus.api.common.response;

import lombok.Data;

/**
 * 替身（stand-in）：用户中心接口的通用返回，code 为 "1" 表示成功。
 */
@Data
public class ResponseEntity<T> {

    private String code;

    private String message;

    private T result;
}

package com.xforceplus.ucenter.client.model;

import com.xforceplus.domain.user.UserDto;

import lombok.Data;

/**
 * 替身（stand-in）：ucenter 客户端的用户详情返回。
 */
@Data
public class MsGetUserDetailResponse {

    private String code;

    private String message;

    private UserDto result;
}

package com.xforceplus.domain.user;

import lombok.Data;

/**
 * 替身（stand-in）：用户中心的用户。
 */
@Data
public class UserDto {

    private Long id;

    private String userName;

    private String userEmailAddr;
}

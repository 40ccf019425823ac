package com.xforceplus.api.global.user;

import com.xforceplus.api.common.response.ResponseEntity;
import com.xforceplus.domain.user.UserDto;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * 替身（stand-in）：用户中心的用户接口，由 stubs.UserCenterServer 应答。
 */
public interface UserApi {

    @GetMapping("/api/global/v1/users/{userId}")
    ResponseEntity<UserDto> info(@PathVariable("userId") Long userId,
                                 @RequestParam(value = "modules", required = false) String modules,
                                 @RequestParam(value = "extraInfoDimension") int extraInfoDimension);
}

/*
 * Declares a Feign HTTP client that looks up one user's details in an external user-center service
 * by numeric id. Spring builds the implementation at runtime, and the single method issues a GET
 * whose JSON body is read into MsGetUserDetailResponse.
 */
package com.galsarex.message.client;

import com.xforceplus.ucenter.client.model.MsGetUserDetailResponse;

import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 * Because url is set, requests go straight to the host and port in the external.ucenter-host-port
 * property and not through service discovery under the name.
 */
@FeignClient(name = "external-service", url = "${external.ucenter-host-port}")
public interface UserApiClient {

    /**
     * userId is placed into the {userId} path segment, so id 42 requests /external/users/42.
     */
    @ApiOperation(value = "根据userId查询User信息", notes = "", response = MsGetUserDetailResponse.class, tags = {"User"})
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "response", response = MsGetUserDetailResponse.class)})
    @RequestMapping(value = "/external/users/{userId}",
        produces = {"application/json"},
        method = RequestMethod.GET,
        name = "根据userId查询User信息"
    )
    MsGetUserDetailResponse getUserByUserId(@PathVariable("userId")  Long userId
        );
}

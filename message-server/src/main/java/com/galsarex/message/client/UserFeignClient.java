/*
 * Exposes the global tenant service's UserApi as a Feign client, with a configurable base URL that
 * defaults to localhost:8080.
 */
package com.galsarex.message.client;

import com.xforceplus.api.global.user.UserApi;
import com.xforceplus.tenant.security.client.annotation.TenantClient;

@TenantClient(contextId = "global.UserApi", name = "${xforce.tenant.service.tenant_service_global:http://localhost:8080}")
public interface UserFeignClient extends UserApi {
}

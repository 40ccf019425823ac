package com.xforceplus.tenant.security.client.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.core.annotation.AliasFor;

/**
 * 替身（stand-in）：租户安全客户端注解，使接口成为访问 name 所指服务地址的 Feign 客户端。
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@FeignClient
public @interface TenantClient {

    @AliasFor(annotation = FeignClient.class, attribute = "contextId")
    String contextId() default "";

    /**
     * 服务地址
     */
    @AliasFor(annotation = FeignClient.class, attribute = "url")
    String name() default "";
}

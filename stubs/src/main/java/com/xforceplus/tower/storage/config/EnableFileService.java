package com.xforceplus.tower.storage.config;

import com.xforceplus.tower.storage.StorageFactory;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

/**
 * 替身（stand-in）：tower 文件服务 SDK 的开关注解，注册本地文件夹实现的 {@link StorageFactory}。
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Import(StorageFactory.class)
public @interface EnableFileService {
}

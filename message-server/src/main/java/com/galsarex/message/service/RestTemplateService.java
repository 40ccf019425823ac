package com.galsarex.message.service;

import java.util.Map;

import org.springframework.http.HttpEntity;
import org.springframework.http.ResponseEntity;

/**
 * Responses are returned with the body as a map of string values.
 */
public interface RestTemplateService {

    /**
     * 处理 http 请求
     *
     * @param url  url
     * @param body body
     */
    ResponseEntity<Map<String, String>> handleRequest(final String url, final HttpEntity<Map<String, Object>> body);

}

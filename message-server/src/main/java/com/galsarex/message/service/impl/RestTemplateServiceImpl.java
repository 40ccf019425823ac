/*
 * Sends a map body as an HTTP POST through the shared RestTemplate bean and returns the response
 * with its body read as a map of strings.
 */
package com.galsarex.message.service.impl;

import com.galsarex.message.service.RestTemplateService;

import java.util.Map;

import javax.annotation.Resource;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

@Service
public class RestTemplateServiceImpl implements RestTemplateService {

    @Resource
    private RestTemplate globalRestTemplate;

    @Override
    public ResponseEntity<Map<String, String>> handleRequest(String url, HttpEntity<Map<String, Object>> requestEntity) {

        // The anonymous subclass keeps the generic type at runtime, so the body is converted to
        // Map<String, String> rather than a raw Map.
        ParameterizedTypeReference<Map<String, String>> responseType = new ParameterizedTypeReference<Map<String, String>>(){};
        return globalRestTemplate.exchange(url, HttpMethod.POST, requestEntity, responseType);
    }
}

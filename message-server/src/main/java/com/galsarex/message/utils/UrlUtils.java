/*
 * Checks whether a URL answers an HTTP HEAD request with a status below 400, with 5-second connect
 * and read timeouts.
 */
package com.galsarex.message.utils;

import java.net.HttpURLConnection;
import java.net.URL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 地址校验
 */
public abstract class UrlUtils {

    private static final Logger log = LoggerFactory.getLogger(UrlUtils.class);

    private static final int TIMEOUT = 5000;

    /**
     * 地址是否为可访问的 http(s) 地址
     */
    public static boolean validateUrl(String url) {
        HttpURLConnection connection = null;
        try {
            // A non-HTTP URL fails the cast and a malformed one fails to parse; both, like
            // timeouts, are logged and return false.
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.setRequestMethod("HEAD");
            // Redirect statuses also count as reachable, because only 400 and above fail.
            return connection.getResponseCode() < HttpURLConnection.HTTP_BAD_REQUEST;
        } catch (Exception e) {
            log.warn("地址不可访问: {}, {}", url, e.getMessage());
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}

/*
 * Returns a trace ID for each web request, creating it on first use and storing it as a request
 * attribute so later calls in the same request reuse it.
 */
package com.galsarex.message.utils;

import com.galsarex.message.utils.id.IdGenerator;

import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;

/**
 * 请求跟踪ID：同一请求内多次获取得到同一个ID
 */
public abstract class TraceIdUtils {

    private static final String TRACE_ID = TraceIdUtils.class.getName() + ".TRACE_ID";

    public static String getTraceId() {
        RequestAttributes attributes = RequestContextHolder.getRequestAttributes();
        // Outside a request, for example on a scheduled thread, nothing is stored, so each call
        // returns a new ID.
        if (attributes == null) {
            return IdGenerator.generateRequestId();
        }
        Object traceId = attributes.getAttribute(TRACE_ID, RequestAttributes.SCOPE_REQUEST);
        if (traceId == null) {
            traceId = IdGenerator.generateRequestId();
            attributes.setAttribute(TRACE_ID, traceId, RequestAttributes.SCOPE_REQUEST);
        }
        return traceId.toString();
    }
}

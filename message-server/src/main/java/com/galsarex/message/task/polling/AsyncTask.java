/*
 * Immutable holder that pairs a request's ID and handler name with the DeferredResult that will
 * answer it.
 */
package com.galsarex.message.task.polling;

import lombok.AllArgsConstructor;
import lombok.Getter;

import org.springframework.web.context.request.async.DeferredResult;

/**
 * 异步任务：等待结果的请求
 */
@Getter
@AllArgsConstructor
public class AsyncTask<T> {

    /**
     * 任务ID(请求跟踪ID)
     */
    private final String id;

    /**
     * 任务名称，决定由哪个结果处理程序处理
     */
    private final String name;

    /**
     * Once this is set or expired, the poller skips the task.
     */
    private final DeferredResult<T> deferredResult;
}

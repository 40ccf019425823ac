package com.galsarex.message.task.polling.resulthandler;

import com.galsarex.message.task.polling.AsyncTask;

/**
 * 异步任务处理程序
 */
public interface AsyncTaskResultHandler {

    /**
     * 处理给定异步任务结果
     */
    void handleResult(AsyncTask<?> task);
}

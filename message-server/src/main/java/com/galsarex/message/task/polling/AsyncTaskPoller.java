/*
 * A scheduled loop empties the in-memory task queue and passes each task that is still waiting to
 * the result-handler bean named after it. Spring fills the handler map with every
 * AsyncTaskResultHandler bean, keyed by bean name, so the lookup key is the task name plus a fixed
 * suffix.
 */
package com.galsarex.message.task.polling;

import com.galsarex.message.task.polling.queue.InMemoryAsyncTaskQueue;
import com.galsarex.message.task.polling.resulthandler.AsyncTaskResultHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * 轮询异步任务队列，把每个任务交给名为 "任务名称 + AsyncTaskResultHandler" 的结果处理程序
 */
@Component
public class AsyncTaskPoller {

    private static final String HANDLER_SUFFIX = "AsyncTaskResultHandler";

    @Resource
    private Map<String, AsyncTaskResultHandler> asyncTaskResultHandlers;

    /**
     * fixedDelay counts 200 ms from the end of the previous run, so runs never overlap; a task
     * named sms would go to the bean smsAsyncTaskResultHandler.
     */
    @Scheduled(fixedDelay = 200)
    public void poll() {
        // The queue is drained into a list first, so tasks added while handlers run wait for the
        // next pass.
        List<AsyncTask<?>> tasks = new ArrayList<>();
        for (AsyncTask<?> task = InMemoryAsyncTaskQueue.poll(); task != null; task = InMemoryAsyncTaskQueue.poll()) {
            tasks.add(task);
        }
        for (AsyncTask<?> task : tasks) {
            // 已有结果或已超时的请求不再等待
            if (task.getDeferredResult().isSetOrExpired()) {
                continue;
            }
            asyncTaskResultHandlers.get(task.getName() + HANDLER_SUFFIX).handleResult(task);
        }
    }
}

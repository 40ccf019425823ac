/*
 * Holds pending asynchronous tasks in one process-wide bounded queue. Each task carries an id, a
 * name and a deferred HTTP result. Producers add tasks at the tail with offer, pollers take them
 * from the head with poll, and a result handler may put a task back at the tail to check it again
 * later.
 */
package com.galsarex.message.task.polling.queue;

import com.galsarex.message.task.polling.AsyncTask;
import com.syletec.message.model.BaseStatus;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.request.async.DeferredResult;

/**
 * 异步任务队列（基于内存实现）
 */
public abstract class InMemoryAsyncTaskQueue {
    private static final Logger log = LoggerFactory.getLogger(InMemoryAsyncTaskQueue.class);

    /**
     * 队列大小
     */
    private static final int QUEUE_SIZE = 100000;

    /**
     * 发送邮件内容异步任务名称
     */
    public static final String NAME_SEND_EMAIL_CONTENT = "sendEmailContent";

    /**
     * 存储异步任务的阻塞队列
     */
    private static final BlockingQueue<AsyncTask> QUEUE = new ArrayBlockingQueue<>(QUEUE_SIZE);

    /**
     * 添加任务对象到队列尾部
     */
    public static boolean offer(String id, String name, DeferredResult<BaseStatus> deferredResult) {
        log.info("InMemory deferred task queue remaining capacity: [{}]", QUEUE.remainingCapacity());
        // Returns false instead of blocking once 100000 tasks are already waiting.
        return QUEUE.offer(new AsyncTask(id, name, deferredResult));
    }

    /**
     * 添加任务对象到队列尾部
     */
    public static <T> boolean offer(AsyncTask<T> asyncTask) {
        return QUEUE.offer(asyncTask);
    }

    /**
     * 从队列头部获取任务对象
     */
    public static <T> AsyncTask<T> poll() {
        // Returns null instead of waiting when the queue is empty.
        return QUEUE.poll();
    }
}

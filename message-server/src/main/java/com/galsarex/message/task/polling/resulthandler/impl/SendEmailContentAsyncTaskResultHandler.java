/*
 * Checks whether Redis holds a send result for a queued email task. If it does, the entry is
 * deleted and the task's deferred response is completed. If not, the task goes back on the
 * in-memory queue to be checked on a later poll.
 */
package com.galsarex.message.task.polling.resulthandler.impl;

import com.galsarex.message.common.ResponseCode;
import com.galsarex.message.task.polling.AsyncTask;
import com.galsarex.message.task.polling.queue.InMemoryAsyncTaskQueue;
import com.galsarex.message.task.polling.resulthandler.AsyncTaskResultHandler;
import com.syletec.message.model.BaseStatus;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Component;

/**
 * 发送邮件内容异步任务结果处理
 */
@Component
public class SendEmailContentAsyncTaskResultHandler implements AsyncTaskResultHandler {

    @Value("${spring.application.name}")
    private String appName;

    @Resource
    private RedisTemplate<String, String> redisTemplate;

    public static final String DELIMITER = ":";
    public static final String RESULT_OK = "OK";

    @Override
    public void handleResult(AsyncTask task) {

        // 获取 redis 中缓存的邮件发送结果
        String key = appName + DELIMITER + InMemoryAsyncTaskQueue.NAME_SEND_EMAIL_CONTENT + DELIMITER + task.getId();
        // The key has the form appName:sendEmailContent:taskId, so task id 42 in an app named msg
        // reads msg:sendEmailContent:42.
        String sentResult = this.redisTemplate.opsForValue().get(key);

        // A missing value and an empty string both count as no result yet.
        if (StringUtils.isNotEmpty(sentResult)) {
            // 有结果后，需要将 redis 中对应的的数据删除
            this.redisTemplate.delete(key);

            // 判断发送结果是否为 OK，设置异步请求结果
            if (RESULT_OK.equals(sentResult)) {
                // Only the exact string OK counts as success. Any other stored text becomes the
                // failure message, so a stored value of timeout yields a FAIL status described as
                // timeout.
                task.getDeferredResult().setResult(new BaseStatus(ResponseCode.SUCCESS.getCode(), ResponseCode.SUCCESS.getDesc()));
            } else {
                task.getDeferredResult().setResult(new BaseStatus(ResponseCode.FAIL.getCode(), sentResult));
            }

        } else {
            // 若 redis 中没有邮件发送结果，将任务返回阻塞队列尾部（等待下次轮询）
            InMemoryAsyncTaskQueue.offer(task);
        }
    }
}

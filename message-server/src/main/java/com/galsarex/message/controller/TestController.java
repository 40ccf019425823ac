/*
 * Groups test and utility endpoints that sit outside the tenant-scoped message APIs. The file
 * endpoints go through StorageFactory to upload a multipart file and to resolve a file id to a
 * public URL. The other endpoints return the host's intranet IP, increment a Micrometer counter,
 * drain an MNS email-result queue while logging dev-profile entries, and call the Redis rate
 * limiter twice when limiting is enabled. The endpoints share no state beyond the injected clients
 * and configuration.
 */
package com.galsarex.message.controller;

import com.aliyun.mns.client.CloudQueue;
import com.aliyun.mns.client.MNSClient;
import com.aliyun.mns.model.Message;
import com.galsarex.message.config.ApplicationProperties;
import com.galsarex.message.service.AuthSmtpEmailService;
import com.galsarex.message.service.RedisRateLimitService;
import com.galsarex.message.task.EmailStatusUpdateTask;
import com.galsarex.message.utils.DisableLimitRateHolder;
import com.galsarex.message.utils.NetworkUtils;
import com.xforceplus.tower.file.client.model.Policy;
import com.xforceplus.tower.storage.StorageFactory;
import com.xforceplus.tower.storage.model.UploadFileRequest;
import com.syletec.message.constant.ResponseCodeEnum;
import com.syletec.message.model.DefaultResponse;

import io.micrometer.core.instrument.Metrics;
import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.AmqpIOException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@Api(tags = { "测试" })
@RestController
public class TestController {

    private static final Logger log = LoggerFactory.getLogger(TestController.class);

    @Autowired
    private StorageFactory storageFactory;

    @Resource
    private MNSClient client;

    // Name of the MNS queue read by queryAliyunEmailSentResult, taken from the ali.email.queue
    // property.
    @Value("${ali.email.queue}")
    private String queueName;

    @Resource
    private AuthSmtpEmailService authSmtpEmailService;

    @Resource
    private RedisRateLimitService redisRateLimitService;

    @Resource
    private ApplicationProperties applicationProperties;

    /**
     * 获取公共访问路径
     */
    @RequestMapping(path = "/{tenantId}/file/record/{fileId}", method = RequestMethod.GET)
    public DefaultResponse<String> getFilePublicUrl(@PathVariable("tenantId") long tenantId,
                                                    @PathVariable("fileId") long fileId) {
        // Resolves a tenant's file id to a public URL; the same call backs queryFileUrl and the
        // end of uploadFile.
        String fileUrl = storageFactory.getPublicFileUrl(0L, tenantId, fileId);
        return new DefaultResponse<>(ResponseCodeEnum.SUCCESS, fileUrl);
    }

    /**
     * pdf2image
     */
    @RequestMapping(path = "/{tenantId}/file/pdf2image/{expandedName}", method = RequestMethod.GET)
    public DefaultResponse<List> pdf2image(@PathVariable("tenantId") long tenantId,
                                            @PathVariable("expandedName") String expandedName, @RequestParam("fileName") String fileName) {
        return new DefaultResponse<>(ResponseCodeEnum.SUCCESS, null);
    }

    /**
     * 上传文件接口
     */
    @RequestMapping(path = "/{tenantId}/file/upload", method = RequestMethod.POST)
    public DefaultResponse<String> uploadFile(@PathVariable("tenantId") long tenantId,
                                              @RequestParam("file") MultipartFile file, @RequestParam("fileName") String fileName) {
        // Tenant, file and file name come from the request. The app id, user id, public policy,
        // overwrite flag and target folder are fixed values.
        UploadFileRequest uploadFileRequest = new UploadFileRequest();
        uploadFileRequest.setAppId("111");
        uploadFileRequest.setFile(file);
        uploadFileRequest.setFileName(fileName);
        uploadFileRequest.setPolicy(Policy.PUBLIC_POLICY);
        uploadFileRequest.setTenantId(tenantId);
        uploadFileRequest.setUserId(0l);
        uploadFileRequest.setOverwrite(true);
        uploadFileRequest.setFilePath("/daas/sample_tenant/MAT/");
        // The storage returns the new file id, which is logged and then turned into a public URL
        // for the response.
        Long fileId = storageFactory.uploadFile(uploadFileRequest);

        log.info("fileId:{}", fileId);

        String fileUrl = storageFactory.getPublicFileUrl(0L, tenantId, fileId);
        return new DefaultResponse<>(ResponseCodeEnum.SUCCESS, fileUrl);
    }

    /**
     * 获取文件服务器访问地址
     */
    @RequestMapping(path = "/{tenantId}/file/{fileId}", method = RequestMethod.POST)
    public DefaultResponse<String> queryFileUrl(@PathVariable("tenantId") long tenantId,
                                                @PathVariable("fileId") Long fileId) {
        // Performs the same lookup as getFilePublicUrl, but is mapped to POST under a different
        // path and takes fileId as a boxed Long.
        String fileUrl = storageFactory.getPublicFileUrl(0L, tenantId, fileId);
        return new DefaultResponse<>(ResponseCodeEnum.SUCCESS, fileUrl);
    }

    @ApiOperation("获取内网IP")
    @GetMapping("/system/intranet-ip")
    public ResponseEntity<String> getIntranetIp() {
        // Returns the NetworkUtils.INTRANET_IP constant with status 200.
        return ResponseEntity.ok(NetworkUtils.INTRANET_IP);
    }

    @ApiOperation("增加普罗米修斯邮件异常次数")
    @GetMapping("/prometheus/add-email-mq-error")
    public void addError() {
        // Each call adds 1 to the global Micrometer counter tower.message.error.total, tagged
        // mq-error with the fully qualified AmqpIOException class name. This lets the metric be
        // raised by hand.
        Metrics.counter("tower.message.error.total", "mq-error", AmqpIOException.class.getName()).increment();
    }

    @ApiOperation("测试查询阿里云邮件发送结果")
    @GetMapping("/test/query-aliyun-email-sent-result")
    public void queryAliyunEmailSentResult() {
        CloudQueue queue = client.getQueueRef(queueName);
        // Messages are popped until popMessage returns null, so one call works through everything
        // currently visible in the queue. Every message is popped whether or not it is logged.
        while (true) {
            Message popMsg = queue.popMessage();
            if (popMsg != null) {
                Map<String, String> paramMap = EmailStatusUpdateTask.getParamMap(popMsg.getMessageBodyAsRawString());
                String headMessage = paramMap.get("X-Notify-Message-ID");
                // The X-Notify-Message-ID header is split on #, so for abc#dev messageId is abc
                // and profile is dev. A missing header throws NullPointerException, and a header
                // without # throws ArrayIndexOutOfBoundsException; either one ends the loop.
                String messageId = headMessage.split("#")[0];
                String profile = headMessage.split("#")[1];
                // Only messages tagged with the dev profile are logged.
                if ("dev".equals(profile)) {
                    log.info("aliyun mail failure message: {}", popMsg.getMessageBodyAsRawString());
                    System.out.println();
                }
            } else {
                break;
            }
        }
    }

    @ApiOperation("测试邮件限流")
    @GetMapping("/test/check-email-limit")
    public void checkEmailLimit() {
        // 启用限流，并且该次请求没有禁用限流
        if (applicationProperties.getLimitRate().isEnabled() && !DisableLimitRateHolder.getDisableLimitRate()) {
            // The same key is checked twice in a row, so the printed results of a first request
            // and an immediate repeat can be compared.
            System.out.println(redisRateLimitService.limitRate(1L, TimeUnit.MINUTES, 1L, "M", "tester@mail.example"));
            System.out.println(redisRateLimitService.limitRate(1L, TimeUnit.MINUTES, 1L, "M", "tester@mail.example"));
        }
    }

}

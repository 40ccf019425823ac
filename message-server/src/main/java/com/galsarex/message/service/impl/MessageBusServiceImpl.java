/*
 * Links the service to the message bus in two directions. send publishes any object as JSON under
 * a pub code. sub, started on its own thread at application startup, pulls messages forever and
 * dispatches each by pub code to the email, email code, SMS or SMS code service. A message is
 * acknowledged only after its handler returns without throwing, and pulling happens only while the
 * configured queue name is mb.
 */
package com.galsarex.message.service.impl;

import com.alibaba.fastjson.JSON;
import com.galsarex.message.config.ApplicationProperties;
import com.galsarex.message.dto.EmailAuthCodeEntity;
import com.galsarex.message.dto.EmailContentDto;
import com.galsarex.message.dto.SmsCodeEntity;
import com.galsarex.message.service.AuthSmtpEmailService;
import com.galsarex.message.service.MessageBusService;
import com.galsarex.message.service.SmsAuthCodeService;
import com.galsarex.message.service.SmsSendService;
import com.galsarex.message.utils.id.IdGenerator;
import com.xforceplus.janus.message.sdk.MBClient;
import com.xforceplus.janus.message.sdk.RequestMessage;
import com.xforceplus.janus.message.sdk.request.AckRequest;
import com.xforceplus.janus.message.sdk.request.PubRequest;
import com.xforceplus.janus.message.sdk.response.PubResponse;
import com.xforceplus.janus.message.sdk.response.SubResponse;
import com.syletec.message.model.SmsMessageReq;

import java.util.Collections;

import javax.annotation.Resource;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.stereotype.Service;

/**
 * 消息总线服务
 *
 */
@Service
public class MessageBusServiceImpl implements MessageBusService, ApplicationRunner {

    private static final Logger log = LoggerFactory.getLogger(MessageBusServiceImpl.class);

    /**
     * These four pub codes are the ones sub dispatches on; a message with any other code gets no
     * handler but is still acknowledged.
     */
    public static final String EMAIL_SEND = "email-send";

    public static final String EMAIL_AUTH_CODE_SEND = "email-auth-code-send";

    public static final String SMS_SEND = "sms-send";

    public static final String SMS_AUTH_CODE_SEND = "sms-auth-code-send";

    private static final Long DAILY_MAX_SEND_MAIL_LIMIT = 500000L;

    @Resource
    private AuthSmtpEmailService authSmtpEmailService;

    @Resource
    private SmsSendService smsSendService;

    @Resource
    private SmsAuthCodeService smsAuthCodeService;

    @Resource
    private MBClient mbClient;

    @Resource
    private ApplicationProperties applicationProperties;

    /**
     * sub never returns, so it runs on a new thread to let run return.
     */
    @Override
    public void run(ApplicationArguments args) {
        new Thread(this::sub).start();
    }


    /**
     * Returns null when pub throws, so callers must handle a null response. When the bus reports
     * failure, the response is still returned and its error is logged.
     */
    @Override
    public PubResponse send(Object message, String pubCode) {
        RequestMessage requestMessage = new RequestMessage();
        requestMessage.setBusinessNo(IdGenerator.generateRequestId());
        requestMessage.setContent(JSON.toJSONString(message));
        PubRequest pubRequest = new PubRequest(pubCode, requestMessage);

        PubResponse response = null;
        try{
            response = mbClient.pub(pubRequest);
            // 判断是否发送成功
            if (Boolean.TRUE.equals(response.getSuccess())) {
                log.info("Sent to message bus with message: {}", JSON.toJSONString(pubRequest));
            } else {
                log.error(response.getError());
            }
        }catch (Exception e) {
            log.error("Failed to call message bus with message: " + JSON.toJSONString(pubRequest), e);
        }

        return response;
    }


    @Override
    public void sub() {
        // The loop has no exit. Every failure, an interrupt during sleep included, is caught by
        // the outer catch and the next iteration starts at once, without the 1 s pause.
        while (true) {
            try {
                log.info("Executing_sub_mb");
                // The queue setting is read on every iteration; while it is not mb, the thread
                // sleeps 1 s and checks again instead of pulling.
                if (!"mb".equals(applicationProperties.getQueue().getName())) { //仅配置为消息总线队列模式才从消息总线拉取消息
                    log.info("Do_NOT_pull_message_from_message_bus_for_current_queue: [{}]", applicationProperties.getQueue().getName());
                    Thread.sleep(1000L);
                    continue;
                }

                log.info("Pulling_from_message_bus");
                SubResponse subResponse = mbClient.sub();
                log.info("Pulled_from_message_bus");

                // A null response or an empty message list waits 1 s before the next pull, so an
                // idle bus is polled about once a second.
                if(subResponse == null || CollectionUtils.isEmpty(subResponse.getResponseMessages())) {
                    log.info("No_messages_pulled_from_message_bus");
                    Thread.sleep(1000L);
                    continue;
                }

                // Logging has its own try, so a serialization failure there does not skip
                // processing of the pulled messages.
                try {
                    log.info("Pulled_from_message_bus_with_messages: {}", JSON.toJSONString(subResponse.getResponseMessages()));
                } catch (Exception ex) {
                    log.error("Failed_to_output_pulled_message", ex);
                }

                // Each message is handled in its own try, so one failing message does not stop the
                // rest of the batch.
                subResponse.getResponseMessages().forEach(item -> {
                    try {
                        // 根据不同的消息内容做不同的业务处理
                        if(EMAIL_SEND.equals(item.getPubCode())) {
                            // 邮件
                            EmailContentDto emailContentDto = JSON.parseObject(item.getContent(), EmailContentDto.class);
                            authSmtpEmailService.sendContent(emailContentDto);

                        }else if(EMAIL_AUTH_CODE_SEND.equals(item.getPubCode())) {
                            // 邮箱验证码
                            EmailAuthCodeEntity emailAuthCodeEntity = JSON.parseObject(item.getContent(), EmailAuthCodeEntity.class);
                            authSmtpEmailService.sendCode(emailAuthCodeEntity);

                        }else if(SMS_SEND.equals(item.getPubCode())) {
                            // 短信
                            SmsMessageReq smsMessageReq = JSON.parseObject(item.getContent(), SmsMessageReq.class);
                            // The boolean result of the SMS send is not checked; the message is
                            // acknowledged either way.
                            smsSendService.send(smsMessageReq);
                        }else if(SMS_AUTH_CODE_SEND.equals(item.getPubCode())) {
                            // 短信验证码
                            SmsCodeEntity smsCodeEntity = JSON.parseObject(item.getContent(), SmsCodeEntity.class);
                            // 验证码发送 - 不用处理第三方模版结果
                            smsAuthCodeService.send(smsCodeEntity);
                        }

                        // 手动ack消息
                        AckRequest ackRequest = new AckRequest(Collections.singletonList(item.getReceiptHandle()));
                        // Acknowledges only this message's receipt handle. This line runs only
                        // when the handler did not throw, so a failing message stays
                        // unacknowledged.
                        mbClient.ack(ackRequest);

                    } catch (Exception ex) {
                        log.error("Failed_to_process_pulled_message: " + JSON.toJSONString(item), ex);
                    }
                });
            } catch (Exception e) {
                log.error("mb_sub_failure", e);
            }
        }
    }
}

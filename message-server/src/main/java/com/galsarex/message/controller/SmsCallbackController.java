/*
 * Receives a POSTed JSON list of SMS callback records at /callback, logs the whole list as JSON,
 * then runs the SMS detail query task. It always answers with the same success body, code 0 and
 * message "成功", whatever the records contain, including an empty list.
 */
package com.galsarex.message.controller;

import com.galsarex.message.dto.AliSmsResp;
import com.galsarex.message.dto.SmsCallbackReq;
import com.galsarex.message.rabbitmq.MessageSendService;
import com.galsarex.message.task.SmsDetailQueryTask;
import com.galsarex.message.utils.JsonUtils;

import java.util.List;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 * sms回调
 */
public class SmsCallbackController {
    private static final Logger log = LoggerFactory.getLogger(SmsCallbackController.class);

    @Resource
    private MessageSendService messageSendService;

    @Resource
    private SmsDetailQueryTask smsDetailQueryTask;

    @RequestMapping(value = "/callback", method = RequestMethod.POST)
    public AliSmsResp callback(@RequestBody List<SmsCallbackReq> list){
        AliSmsResp aliSmsResp = new AliSmsResp();
        // Code 0 is set without inspecting the list.
        aliSmsResp.setCode(0);
        aliSmsResp.setMsg("成功");
        log.info("短信回调成功。list==={}", JsonUtils.obj2json(list));
        // The task runs after logging and before the response is returned, so an exception thrown
        // here means no success body is sent.
        smsDetailQueryTask.doTask();
        return aliSmsResp;
    }


}

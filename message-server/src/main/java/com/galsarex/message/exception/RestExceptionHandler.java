/*
 * Turns exceptions escaping Spring MVC controllers into a BaseStatus response body, logging each
 * one first. Spring prefers the most specific matching handler, so business exceptions and
 * validation failures get their own mapping while every other exception falls through to the
 * catch-all.
 */
package com.galsarex.message.exception;

import com.galsarex.message.common.BaseStatus;
import com.galsarex.message.common.ResponseCode;
import com.galsarex.message.utils.id.IdGenerator;

import io.micrometer.core.instrument.util.StringUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.validation.FieldError;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseBody;

@ControllerAdvice
public class RestExceptionHandler {
    private Logger log = LoggerFactory.getLogger(getClass());


    /**
     * 业务异常
     */
    @ExceptionHandler(MessageCenterException.class)
    @ResponseBody
    public BaseStatus messageCenterException(MessageCenterException messageCenterException) {
        log.error("消息中心业务异常", messageCenterException);
        BaseStatus result = new BaseStatus();
        // The code comes from the thrown exception, so each business error keeps its own code
        // instead of the generic failure code.
        result.setCode(messageCenterException.getCode());
        result.setDesc(messageCenterException.getMessage());
        return result;
    }

    /**
     * 参数异常
     */
    @ExceptionHandler(MethodArgumentNotValidException.class)
    @ResponseBody
    public BaseStatus methodArgumentNotValidException(MethodArgumentNotValidException ex) {
        log.error("参数异常", ex);
        // Only the first field error's message reaches the client; any further violations appear
        // only in the log.
        FieldError fieldError = ex.getBindingResult().getFieldError();
        BaseStatus result = new BaseStatus();
        result.setCode(ResponseCode.FAIL.getCode());
        result.setDesc(fieldError.getDefaultMessage());
        return result;
    }


    /**
     * 系统异常
     */
    @ExceptionHandler(Exception.class)
    @ResponseBody
    public BaseStatus gatewayException(Exception exception) {
        // A timestamp-based id is logged so a message-less error shown to the client can be
        // matched to its stack trace.
        String uuid = String.valueOf(IdGenerator.generateTimestampId());
        log.error(uuid + "com.galsarex.message.center系统异常", exception);
        BaseStatus result = new BaseStatus();
        result.setCode(ResponseCode.FAIL.getCode());
        // Null and empty messages both take the fallback branch.
        if (StringUtils.isNotEmpty(exception.getMessage())) {
            result.setDesc(exception.getMessage());
        } else {
            result.setDesc("系统异常message.center.uuid==" + uuid);
        }
        return result;
    }


}

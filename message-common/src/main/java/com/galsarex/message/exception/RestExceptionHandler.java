/*
 * Turns exceptions thrown from web controllers into a BaseStatus response body, logging each one
 * first. Spring picks the most specific matching handler, so MessageCenterException and validation
 * failures reach their own methods while anything else falls to the Exception handler. Only
 * MessageCenterException keeps its own code; the other two handlers set ResponseCode.FAIL.
 */
package com.galsarex.message.exception;

import com.galsarex.message.common.BaseStatus;
import com.galsarex.message.common.ResponseCode;
import com.galsarex.message.utils.UUIDUtils;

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
    private Logger log = LoggerFactory.getLogger(this.getClass());

    /**
     * 描述：进行消息中心内部 异常处理。
     *
     * @param messageCenterException 异常信息
     * @return BaseStatus 结果
     */
    @ExceptionHandler(value = MessageCenterException.class)
    @ResponseBody
    public BaseStatus messageCenterException(MessageCenterException messageCenterException) {
        log.error("消息中心业务异常", messageCenterException);
        BaseStatus result = new BaseStatus();
        // Code and message both come from the exception, so the caller sees the business code it
        // was thrown with.
        result.setCode(messageCenterException.getCode());
        result.setDesc(messageCenterException.getMessage());
        return result;
    }

    /**
     * 描述：进行参数校验异常处理，返回第一个字段错误的提示。
     *
     * @param ex 异常信息
     * @return BaseStatus 结果
     */
    @ExceptionHandler(value = MethodArgumentNotValidException.class)
    @ResponseBody
    public BaseStatus methodArgumentNotValidException(MethodArgumentNotValidException ex) {
        log.error("参数异常", ex);
        // Only the first field error reaches the client; the rest stay visible only in the logged
        // exception.
        FieldError fieldError = ex.getBindingResult().getFieldError();
        BaseStatus result = new BaseStatus();
        result.setCode(ResponseCode.FAIL.getCode());
        result.setDesc(fieldError.getDefaultMessage());
        return result;
    }

    /**
     * 描述：进行异常处理。
     * 无异常信息时返回带 uuid 的提示，便于在日志中排查。
     *
     * @param exception 异常信息
     * @return BaseStatus 结果
     */
    @ExceptionHandler(value = Exception.class)
    @ResponseBody
    public BaseStatus gatewayException(java.lang.Exception exception) {
        // A fresh id ties this log entry to the response, which carries the same id when the
        // exception has no message.
        String uuid = UUIDUtils.randomUUID();
        log.error(uuid + "com.galsarex.message.center系统异常", exception);
        BaseStatus result = new BaseStatus();
        result.setCode(ResponseCode.FAIL.getCode());
        // A null or empty message falls through to the id-bearing text.
        if (StringUtils.isNotEmpty(exception.getMessage())) {
            result.setDesc(exception.getMessage());
        } else {
            result.setDesc("系统异常message.center.uuid==" + uuid);
        }
        return result;
    }

}

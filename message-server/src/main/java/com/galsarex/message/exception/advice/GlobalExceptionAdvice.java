/*
 * Turns exceptions thrown from Spring MVC controllers into a BaseStatus response body instead of
 * an error page. Spring picks the closest matching handler, so MessageCenterException keeps its
 * own code and message, and bean-validation failures get the FAIL code with a field's message. Any
 * other exception falls to the catch-all Exception handler. Each handler logs the exception before
 * building its response.
 */
package com.galsarex.message.exception.advice;

import com.galsarex.message.common.BaseStatus;
import com.galsarex.message.common.ResponseCode;
import com.galsarex.message.exception.MessageCenterException;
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
public class GlobalExceptionAdvice {

    private static final Logger log = LoggerFactory.getLogger(GlobalExceptionAdvice.class);

    /**
     * 消息中心异常处理
     */
    @ExceptionHandler(value = MessageCenterException.class)
    @ResponseBody
    public BaseStatus messageCenterException(MessageCenterException ex) {
        log.warn("消息中心业务异常", ex);
        BaseStatus result = new BaseStatus();
        result.setCode(ex.getCode());
        result.setDesc(ex.getMessage());
        return result;
    }

    /**
     * 请求参数异常
     */
    @ExceptionHandler(value = MethodArgumentNotValidException.class)
    @ResponseBody
    public BaseStatus methodArgumentNotValidException(MethodArgumentNotValidException ex) {
        log.warn("参数异常", ex);
        // Only one field error's default message is reported, even when several fields fail
        // validation.
        FieldError fieldError = ex.getBindingResult().getFieldError();
        BaseStatus result = new BaseStatus();
        result.setCode(ResponseCode.FAIL.getCode());
        result.setDesc(fieldError.getDefaultMessage());
        return result;
    }

    /**
     * 系统异常
     */
    @ExceptionHandler(value = Exception.class)
    @ResponseBody
    public BaseStatus gatewayException(Exception ex) {
        // The generated id links the logged stack trace to the response. It prefixes the error log
        // line and, when the exception carries no message, is returned in desc so a caller can
        // quote it.
        String uuid = IdGenerator.generateRequestId();
        log.error(uuid + "com.galsarex.message.center系统异常", ex);
        BaseStatus result = new BaseStatus();
        result.setCode(ResponseCode.FAIL.getCode());
        // A null or empty message falls to the id-bearing text; otherwise the raw exception
        // message goes back to the caller.
        if (StringUtils.isNotEmpty(ex.getMessage())) {
            result.setDesc(ex.getMessage());
        } else {
            result.setDesc("系统异常message.center.uuid==" + uuid);
        }
        return result;
    }
}

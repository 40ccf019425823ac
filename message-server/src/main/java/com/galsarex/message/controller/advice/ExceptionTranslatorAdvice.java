/*
 * Turns exceptions thrown while handling a request into a BaseStatus response body. Spring picks
 * the handler whose declared type is closest to the thrown exception, so the catch-all Exception
 * method runs only when none of the five specific types match. Each handler logs the exception and
 * then returns a status. MessageCenterException keeps its own code, and every other case uses
 * ResponseCode.FAIL.
 */
package com.galsarex.message.controller.advice;

import com.galsarex.message.common.BaseStatus;
import com.galsarex.message.common.ResponseCode;
import com.galsarex.message.exception.AttachmentNotFoundException;
import com.galsarex.message.exception.MessageCenterException;
import com.galsarex.message.exception.RateLimitException;
import com.galsarex.message.utils.id.IdGenerator;

import io.micrometer.core.instrument.util.StringUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.validation.FieldError;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 异常处理
 */
@ControllerAdvice
public class ExceptionTranslatorAdvice {
    private static final Logger log = LoggerFactory.getLogger(ExceptionTranslatorAdvice.class);

    @ExceptionHandler(IllegalArgumentException.class)
    @ResponseBody
    public BaseStatus illegalArgumentException(IllegalArgumentException ex) {
        log.warn("请求参数不合法: {}", ex.getMessage());
        return new BaseStatus(ResponseCode.FAIL.getCode(), ex.getMessage());
    }

    @ExceptionHandler(AttachmentNotFoundException.class)
    @ResponseBody
    public BaseStatus attachmentNotFoundException(AttachmentNotFoundException ex) {
        log.warn("附件不合法: {}", ex.getMessage());
        return new BaseStatus(ResponseCode.FAIL.getCode(), ex.getMessage());
    }

    @ExceptionHandler(MessageCenterException.class)
    @ResponseBody
    public BaseStatus messageCenterException(MessageCenterException ex) {
        log.warn("消息中心异常", ex);
        // The code comes from the exception rather than FAIL, so the response carries whatever
        // code the thrower set.
        return new BaseStatus(ex.getCode(), ex.getMessage());
    }

    @ExceptionHandler(MethodArgumentNotValidException.class)
    @ResponseBody
    public BaseStatus methodArgumentNotValidException(MethodArgumentNotValidException ex) {
        log.warn("参数异常", ex);
        // Only the first field error is reported; with several invalid fields the client sees a
        // single default message.
        FieldError fieldError = ex.getBindingResult().getFieldError();
        return new BaseStatus(ResponseCode.FAIL.getCode(), fieldError.getDefaultMessage());
    }

    @ExceptionHandler(RateLimitException.class)
    @ResponseBody
    public BaseStatus rateLimitException(RateLimitException ex) {
        // Rate limiting is logged at error level, while the other client-side failures above are
        // warnings.
        log.error("限流中: {}", ex.getMessage());
        return new BaseStatus(ResponseCode.FAIL.getCode(), ex.getMessage());
    }

    /**
     * 除上述异常之外，组件的其它异常，在这里统一截获并处理
     */
    @ExceptionHandler(Exception.class)
    @ResponseBody
    public BaseStatus gatewayException(Exception ex) {

        // 请求id，用于定位在日志中的具体位置便于分析
        String uuid = IdGenerator.generateRequestId();

        // The same id is logged here and, when the exception has no message, put in the response,
        // so a reported desc can be matched to this stack trace.
        log.error(uuid + "com.galsarex.message.center系统异常", ex);

        BaseStatus result = new BaseStatus();

        // 将系统异常统一转换为 BaseStatus 返回
        result.setCode(ResponseCode.FAIL.getCode());
        // Null and "" are treated alike: a message-less NullPointerException yields desc
        // "系统异常message.center.uuid==" plus the id, while a message "timeout" is returned as is.
        if (StringUtils.isNotEmpty(ex.getMessage())) {
            result.setDesc(ex.getMessage());
        } else {
            result.setDesc("系统异常message.center.uuid==" + uuid);
        }
        return result;
    }
}

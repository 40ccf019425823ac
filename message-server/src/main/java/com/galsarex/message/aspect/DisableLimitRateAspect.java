/*
 * Around every call into a controller class, reads the X-DISABLE-LIMIT-RATE request header into
 * DisableLimitRateHolder and clears the holder once the call ends. EmailAuthCodeController reads
 * that flag to decide whether Redis rate limiting applies, so the value set here lasts only for
 * the one call.
 */
package com.galsarex.message.aspect;

import com.galsarex.message.utils.DisableLimitRateHolder;

import java.util.Arrays;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@Aspect
@Configuration
public class DisableLimitRateAspect {

    // Logger for this class
    private static final Logger log = LoggerFactory.getLogger(DisableLimitRateAspect.class);

    private static final String CONTROLLER_PACKAGE = "within(com.galsarex.message.controller..*)";

    private static final String HEADER_ID = "X-DISABLE-LIMIT-RATE";

    /**
     * An IllegalArgumentException is logged with the call's arguments and target method, then
     * rethrown unchanged; other exceptions pass through without logging.
     */
    @Around(CONTROLLER_PACKAGE)
    public Object logController(ProceedingJoinPoint joinPoint) throws Throwable {
        try {
            beforeRun();
            return joinPoint.proceed();
        } catch (IllegalArgumentException e) {
            log.error("Illegal argument[s]: {} in {}.{}()", Arrays.toString(joinPoint.getArgs()), joinPoint.getSignature().getDeclaringType().getSimpleName(), joinPoint.getSignature().getName());
            throw e;
        } finally {
            // Clearing in finally means the flag set for this call is not left for later calls,
            // even when the controller throws.
            DisableLimitRateHolder.destroy();
        }
    }

    public void beforeRun() {
        ServletRequestAttributes servletRequestAttributes = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
        HttpServletRequest request = servletRequestAttributes != null ? servletRequestAttributes.getRequest() : null;
        String headerValue = request.getHeader(HEADER_ID);
        // Boolean.valueOf gives true only for "true" in any letter case, so any other non-empty
        // text sets false. A missing or empty header leaves the holder as it is.
        if (StringUtils.isNotEmpty(headerValue)) {
            DisableLimitRateHolder.setDisableLimitRate(Boolean.valueOf(headerValue));
        }
        log.info("Disable limit rate: {}", DisableLimitRateHolder.getDisableLimitRate());
    }
}

/*
 * Serves tenant-scoped operations over stored SMS send records: paged search by phone or record
 * id, a single lookup by outId, and resending a stored message. The tenantId path value is read as
 * a number to filter by tenant, and querySendResults also accepts the word "global" to search
 * every tenant. resend rebuilds a request from the stored record and dispatches it the way new
 * sends are dispatched. It first applies the optional per-mobile rate limit, then routes on
 * QueueHolder's queue name to a direct service call, the message bus or RabbitMQ.
 */
package com.galsarex.message.controller;

import com.galsarex.message.common.ResponseCode;
import com.galsarex.message.common.TenantConstants;
import com.galsarex.message.config.ApplicationProperties;
import com.galsarex.message.dto.SmsCodeEntity;
import com.galsarex.message.entity.SmsSendRecord;
import com.galsarex.message.rabbitmq.RabbitMessageSendService;
import com.galsarex.message.service.MessageBusService;
import com.galsarex.message.service.RedisRateLimitService;
import com.galsarex.message.service.SmsAuthCodeService;
import com.galsarex.message.service.SmsSendRecordService;
import com.galsarex.message.service.SmsSendService;
import com.galsarex.message.utils.DisableLimitRateHolder;
import com.galsarex.message.utils.QueueHolder;
import com.galsarex.message.utils.SmsCodeUtils;
import com.galsarex.message.utils.id.IdGenerator;
import com.syletec.message.api.SmsManagementApi;
import com.syletec.message.constant.ResponseCodeEnum;
import com.syletec.message.model.AuthCodeResp;
import com.syletec.message.model.DefaultResponse;
import com.syletec.message.model.SmsMessageReq;
import com.syletec.message.model.SmsSendRecordDTO;

import java.util.Optional;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Page;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import org.apache.commons.lang3.math.NumberUtils;

@RestController
public class SmsManagementController implements SmsManagementApi {

    private static final Logger log = LoggerFactory.getLogger(SmsManagementController.class);

    @Resource
    private ApplicationProperties applicationProperties;

    @Resource
    private RabbitMessageSendService rabbitMessageSendService;

    @Resource
    private SmsSendRecordService smsSendRecordService;

    @Resource
    private SmsAuthCodeService smsAuthCodeService;

    @Resource
    private SmsSendService smsSendService;

    @Resource
    private MessageBusService messageBusService;

    @Resource
    private RedisRateLimitService redisRateLimitService;

    @Override
    public DefaultResponse querySendResults(@PathVariable("tenantId") String tenantId,
                                               @RequestParam(name = "phoneNo", required = false) String phone,
                                               @RequestParam(name = "id", required = false) Long id,
                                               @RequestParam(name = "page", required = true) Integer pageNum,
                                               @RequestParam(name = "size", required = true) Integer pageSize) {

        Page<SmsSendRecord> result = null;
        // A numeric tenant filters by that tenant, and "global" in any letter case passes a null
        // tenant to search all tenants. Any other value returns PARAM_ERROR without running a
        // query.
        if (NumberUtils.isNumber(tenantId)) {
            result = smsSendRecordService.querySendRecord(Long.valueOf(tenantId), phone, id, null, pageNum, pageSize);
        } else if ("global".equalsIgnoreCase(tenantId)) {
            result = smsSendRecordService.querySendRecord(null, phone, id, null, pageNum, pageSize);
        } else {
            return new DefaultResponse(ResponseCodeEnum.PARAM_ERROR, null);
        }

        // An empty page is still returned as SUCCESS, so callers must check the page contents
        // rather than the code.
        return new DefaultResponse(ResponseCodeEnum.SUCCESS, result);

    }

    @Override
    public SmsSendRecordDTO findSmsSendRecord(String tenantId, String outId) {
        Page<SmsSendRecord> results;
        // Unlike querySendResults, any non-numeric tenant value here falls through to a search
        // across all tenants instead of being rejected.
        if (NumberUtils.isNumber(tenantId)) {
            // Page 1 with size 1 asks only for the first record matching outId.
            results = smsSendRecordService.querySendRecord(Long.valueOf(tenantId), null, null, outId, 1, 1);
        } else {
            results = smsSendRecordService.querySendRecord(null, null, null, outId, 1, 1);
        }
        
        // Returns null when nothing matches, and otherwise the first record of the page converted
        // to its DTO.
        if (results.getTotalElements() == 0) {
            return null;
        } else {
            return results.getContent().get(0).toDTO();
        }
    }

    @Override
    public AuthCodeResp resend(String tenantId, Long id) {
        log.info("resend sms.id= {}", id);
        AuthCodeResp result = new AuthCodeResp();

        // A parsed tenant of 0 admits a record of any tenant. Any other tenant must equal the
        // record's tenant, so another tenant's id gets the same not-found reply as an id that does
        // not exist.
        Long tenant = TenantConstants.parseTenantId(tenantId);
        Optional<SmsSendRecord> optionalSmsSendRecord = smsSendRecordService.queryOneRecord(id)
                .filter(record -> tenant == 0 || tenant.equals(record.getTenantId()));
        if (!optionalSmsSendRecord.isPresent()) {
            AuthCodeResp authCodeResp = new AuthCodeResp();
            authCodeResp.setCode(ResponseCode.FAIL.getCode());
            authCodeResp.setDesc("没有找到ID[" + id + "]对应的已发送短信");
            return authCodeResp;
        }

        SmsSendRecord smsSendRecord = optionalSmsSendRecord.get();

        // verification code messages are resent as a new auth code with a fresh message id
        if (SmsCodeUtils.isCode(smsSendRecord.getContent())) {
            SmsCodeEntity smsCodeEntity = new SmsCodeEntity();
            smsCodeEntity.setAppId(smsSendRecord.getAppId());
            smsCodeEntity.setTenantId(smsSendRecord.getTenantId());
            smsCodeEntity.setTemplateCode(smsSendRecord.getTemplateCode());
            smsCodeEntity.setMobile(smsSendRecord.getPhone());
            // The expiry is fixed at 15 for every resent code, whatever the original record held.
            smsCodeEntity.setExpireTime(15);
            // The timestamp-based id is returned to the caller as msgId, so the resent code can be
            // tracked apart from the record it was copied from.
            String msgId = String.valueOf(IdGenerator.generateTimestampId());
            smsCodeEntity.setMsgId(msgId);

            // Rate limiting by mobile runs only when the config flag is on and
            // DisableLimitRateHolder does not disable it. Its return value is not used here.
            if(applicationProperties.getLimitRate().isEnabled() && !DisableLimitRateHolder.getDisableLimitRate()) {
                redisRateLimitService.limitSmsRate(smsCodeEntity.getMobile());
            }

            // Comparing against the literals means a null queue name takes the RabbitMQ branch
            // instead of throwing. "none" calls the auth-code service in-process, and "mb"
            // publishes to the bus.
            if("none".equals(QueueHolder.getQueueName())){
                smsAuthCodeService.send(smsCodeEntity);
            } else if("mb".equals(QueueHolder.getQueueName())){
                messageBusService.send(smsCodeEntity, "sms-auth-code-send");
            } else {
                rabbitMessageSendService.send("sms-auth-code-exchange", "sms.auth.code.*", smsCodeEntity);
            }

            // Success is set only after dispatch returns without throwing.
            result.setCode(ResponseCode.SUCCESS.getCode());
            result.setDesc(ResponseCode.SUCCESS.getDesc());
            result.setMsgId(msgId);
            return result;
        } else {
            // Any record whose content SmsCodeUtils does not flag as a code is resent as an
            // ordinary SMS request.
            SmsMessageReq smsMessageReq = new SmsMessageReq();
            smsMessageReq.setTenantId(smsSendRecord.getTenantId());
            smsMessageReq.setMobile(smsSendRecord.getPhone());
            smsMessageReq.setAppId(smsSendRecord.getAppId());
            smsMessageReq.setTemplateCode(smsSendRecord.getTemplateCode());
            // With no template code the stored content is sent as literal text. Otherwise the same
            // stored content is passed as the template parameter JSON.
            if (smsSendRecord.getTemplateCode() == null) {
                smsMessageReq.setContent(smsSendRecord.getContent());
            } else {
                smsMessageReq.setTemplateParamJson(smsSendRecord.getContent());
            }

            if(applicationProperties.getLimitRate().isEnabled() && !DisableLimitRateHolder.getDisableLimitRate()) {
                redisRateLimitService.limitSmsRate(smsMessageReq.getMobile());
            }

            if("none".equals(QueueHolder.getQueueName())){
                smsSendService.send(smsMessageReq);
            } else if("mb".equals(QueueHolder.getQueueName())){
                messageBusService.send(smsMessageReq, "sms-send");
            } else {
                // Uses the same exchange and routing key as SmsMessageController.send, so a resend
                // is consumed like a fresh send.
                rabbitMessageSendService.send("sms-com.galsarex.message-exchange", "sms.com.galsarex.message.*", smsMessageReq);
            }

            result.setCode(ResponseCode.SUCCESS.getCode());
            result.setDesc(ResponseCode.SUCCESS.getDesc());
            // No msgId is set for plain resends, unlike the verification-code branch.
            return result;
        }
    }
}

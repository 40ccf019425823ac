/*
 * Covers sending SMS auth codes and templated or plain messages through the aliyun and wwtl
 * suppliers, plus code validation, send records, resending and the Redis rate limiter. Most tests
 * first build an audited template with prepareAuditedTemplate and post with NO_LIMIT, so the send
 * finishes before the post returns. They then compare the newest sms_send_record row for a phone
 * with what the supplier captured. Tests that change applicationProperties restore it in finally,
 * because that object is shared with later tests.
 */
package com.galsarex.message;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.galsarex.message.exception.RateLimitException;
import com.galsarex.message.service.RedisRateLimitService;

import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.junit.jupiter.api.Test;

/**
 * 短信验证码、短信发送、发送记录和重发
 */
class SmsSendingTest extends AbstractMessageCenterTest {

    private static final String CODE_URL = "/0/message/v1/sms/auth-code";

    private static final String SMS_URL = "/0/message/v1/sms";

    /**
     * Header name and value pairs: the NONE queue lets assertions run right after the post, and
     * X-DISABLE-LIMIT-RATE true keeps repeated sends from being throttled.
     */
    private static final String[] NO_LIMIT = {"X-QUEUE", NONE, "X-DISABLE-LIMIT-RATE", "true"};

    @Resource
    private RedisRateLimitService redisRateLimitService;

    /**
     * 默认账号(阿里云)、签名和两家都审核通过的模版，返回内部模版代码
     */
    private String prepareAuditedTemplate(long appId, long tenantId, String content) {
        // Only app 0 also gets a default wwtl account. For other apps the caller creates any wwtl
        // account first, as the tenant test does for app 3.
        createAccount("aliyun", 0, 0, "ak-default");
        createSignature("示例平台");
        if (appId == 0) {
            createAccount("wwtl", 0, 0, "wt-default");
        }
        String code = createTemplate(appId, tenantId, content);
        audit(code, "1", "2");
        return code;
    }

    /**
     * outId is derived from the mobile, so records can be looked up as OUT-<mobile>. fastjson
     * omits null values when serialising by default, so a null templateCode sends no template code
     * at all.
     */
    private JSONObject codeRequest(String mobile, String templateCode) {
        JSONObject request = new JSONObject();
        request.put("tenantId", 0);
        request.put("mobile", mobile);
        request.put("templateCode", templateCode);
        request.put("outId", "OUT-" + mobile);
        return request;
    }

    private Map<String, Object> record(String phone) {
        // Takes the newest row for the phone, since sends and resends add rows rather than
        // updating them.
        return jdbc.queryForMap("select * from sms_send_record where phone = ? order by id desc limit 1", phone);
    }

    private JSONObject validate(String msgId, String mobile, String code) {
        JSONObject request = new JSONObject();
        request.put("msgId", msgId);
        request.put("mobile", mobile);
        request.put("code", code);
        return post(CODE_URL + "/validate", request);
    }

    @Test
    void validatingACodeThatWasNeverSentAnswersPleaseSendFirst() {
        JSONObject answer = validate("never-sent", "13800000000", "123456");
        assertFalse(answer.getBooleanValue("check"));
        assertEquals("请先发送验证码。", answer.getString("desc"));
    }

    @Test
    void authCodeIsSentWithTheAuditedExternalTemplateAndValidated() {
        String code = prepareAuditedTemplate(0, 0, "验证码${code}");
        JSONObject answer = post(CODE_URL, codeRequest("13800000001", code), NO_LIMIT);
        assertEquals(1, answer.getIntValue("code"));
        String msgId = answer.getString("msgId");

        Map<String, Object> record = record("13800000001");
        assertEquals(2, record.get("status"));
        assertEquals(code, record.get("template_code"));
        Map<String, Object> sent = STAND_INS.aliyun.getMessages().get(0);
        assertEquals(sent.get("id"), record.get("send_biz_id"));
        assertEquals(externalCode(code, "aliyun"), sent.get("templateCode"));
        assertEquals("示例平台", sent.get("signName"));
        // For an auth code the record's content is the code itself, and the same code appears in
        // the template parameters sent to the provider.
        String smsCode = (String) record.get("content");
        assertTrue(((String) sent.get("templateParam")).contains(smsCode));

        // Picks a wrong code that can never equal the real one.
        assertEquals("验证码输入有误。", validate(msgId, "13800000001", "000000".equals(smsCode) ? "111111" : "000000").getString("desc"));
        assertEquals("发送和校验的手机号码不一致。", validate(msgId, "13800000002", smsCode).getString("desc"));
        assertTrue(validate(msgId, "13800000001", smsCode).getBooleanValue("check"));
        // 验证码只能用一次；输错 5 次后失效
        assertEquals("请先发送验证码。", validate(msgId, "13800000001", smsCode).getString("desc"));
        String again = post(CODE_URL, codeRequest("13800000001", code), NO_LIMIT).getString("msgId");
        String freshCode = (String) record("13800000001").get("content");
        // Five wrong attempts use up the fresh code, so even the right code is refused afterwards.
        for (int i = 0; i < 5; i++) {
            validate(again, "13800000001", "000000".equals(freshCode) ? "111111" : "000000");
        }
        assertEquals("请先发送验证码。", validate(again, "13800000001", freshCode).getString("desc"));
    }

    @Test
    void authCodeWithoutTemplateCodeReachesTheProviderWithTheDefaultTemplate() {
        createAccount("aliyun", 0, 0, "ak-default");
        // With no template code, SMS_AUTH is stored on the record and also sent to the provider as
        // the template code.
        post(CODE_URL, codeRequest("13800000003", null), NO_LIMIT);
        Map<String, Object> record = record("13800000003");
        assertEquals("SMS_AUTH", record.get("template_code"));
        assertEquals("SMS_AUTH", STAND_INS.aliyun.getMessages().get(0).get("templateCode"));
        assertEquals(2, record.get("status"));
    }

    @Test
    void messageIsSentThroughATenantsWwtlAccountByTemplateAndByContent() {
        // Tenant 30's own wwtl account is chosen over the default aliyun account that
        // prepareAuditedTemplate creates.
        createAccount("wwtl", 3, 30, "wt-tenant");
        String code = prepareAuditedTemplate(3, 30, "订单${order}已发货，单号${no}");
        assertEquals(30L, jdbc.queryForObject("select tenant_id from sms_template where code = ?", Long.class, code));
        JSONObject request = new JSONObject();
        request.put("appId", 3);
        request.put("tenantId", 30);
        request.put("mobile", "13800000004");
        request.put("templateCode", code);
        request.put("templateParamJson", "{\"order\":\"A1\",\"no\":\"SF100\"}");
        assertEquals(1, post("/30/message/v1/sms", request, NO_LIMIT).getIntValue("code"));
        Map<String, Object> sent = STAND_INS.wwtl.getMessages().get(0);
        assertEquals(externalCode(code, "wwtl"), sent.get("templateCode"));
        // wwtl gets parameter values as a list ordered by the template's variables: order is {1}
        // and no is {2}, giving A1 then SF100.
        assertEquals(List.of("A1", "SF100"), sent.get("tempParams"));
        assertEquals("wt-tenant", sent.get("accountId"));
        assertEquals(2, record("13800000004").get("status"));

        request.remove("templateCode");
        request.remove("templateParamJson");
        // Without a template code, the content is sent as is with the signature in brackets in
        // front.
        request.put("content", "您的包裹已到站");
        post("/30/message/v1/sms", request, NO_LIMIT);
        assertEquals("【示例平台】您的包裹已到站", STAND_INS.wwtl.getMessages().get(1).get("content"));
        assertEquals(2, record("13800000004").get("status"));

        // 重发按内容发送的记录：同一账号，同样的内容
        post("/30/message-management/v1/sms/again?id=" + record("13800000004").get("id"), null, NO_LIMIT);
        assertEquals("【示例平台】您的包裹已到站", STAND_INS.wwtl.getMessages().get(2).get("content"));
        assertEquals("wt-tenant", STAND_INS.wwtl.getMessages().get(2).get("accountId"));
        assertEquals(2, record("13800000004").get("status"));
    }

    @Test
    void providerRefusalIsRecordedAsSendFailure() {
        String code = prepareAuditedTemplate(0, 0, "验证码${code}");
        // Failing the aliyun template's audit at the provider makes the send fail. The record gets
        // status 3 with the provider's code and message.
        rest.postForObject("http://127.0.0.1:18081/stand-in/templates/" + externalCode(code, "aliyun") + "/audit?status=2", null, String.class);
        post(CODE_URL, codeRequest("13800000005", code), NO_LIMIT);
        Map<String, Object> record = record("13800000005");
        assertEquals(3, record.get("status"));
        assertEquals("isv.SMS_TEMPLATE_ILLEGAL", record.get("send_code"));
        assertEquals("短信模版不存在或未审核通过", record.get("message"));
    }

    @Test
    void rabbitAndMessageBusQueuesReachTheProvider() throws Exception {
        String code = prepareAuditedTemplate(0, 0, "通知${name}");
        post(CODE_URL, codeRequest("13800000006", code), "X-QUEUE", "rabbit", "X-DISABLE-LIMIT-RATE", "true");
        await(() -> STAND_INS.aliyun.getMessages().size() == 1);
        assertEquals("13800000006", STAND_INS.aliyun.getMessages().get(0).get("phone"));

        // Routes the next send through the mb queue. finally switches back to rabbit so later
        // tests see the usual queue.
        applicationProperties.getQueue().setName("mb");
        try {
            JSONObject request = codeRequest("13800000007", code);
            request.put("templateParamJson", "{\"name\":\"mb\"}");
            post(SMS_URL, request, "X-QUEUE", "mb", "X-DISABLE-LIMIT-RATE", "true");
            await(() -> STAND_INS.aliyun.getMessages().size() == 2);
        } finally {
            applicationProperties.getQueue().setName("rabbit");
        }
        assertEquals("{\"name\":\"mb\"}", STAND_INS.aliyun.getMessages().get(1).get("templateParam"));
        // 替身收到短信后，程序才保存发送结果
        await(() -> Integer.valueOf(2).equals(record("13800000007").get("status")));
        assertEquals(2, record("13800000007").get("status"));
    }

    @Test
    void recordsAreListedFoundByOutIdAndResent() {
        String code = prepareAuditedTemplate(0, 0, "验证码${code}");
        post(CODE_URL, codeRequest("13800000008", code), NO_LIMIT);
        JSONObject message = codeRequest("13800000009", code);
        // A parameter that is not a plain numeric code shows that resending reuses the stored
        // parameters verbatim.
        message.put("templateParamJson", "{\"code\":\"888888x\"}");
        post(SMS_URL, message, NO_LIMIT);

        // The ten-digit phoneNo matches both numbers, so the filter is not an exact match.
        JSONObject page = get("/0/message-management/v1/sms?page=1&size=10&phoneNo=1380000000");
        assertEquals(2, page.getJSONObject("result").getIntValue("totalElements"));
        assertEquals(1, get("/global/message-management/v1/sms?page=1&size=10&phoneNo=13800000009").getJSONObject("result").getIntValue("totalElements"));
        assertEquals("13800000008", get("/0/message-management/v1/sms-record/OUT-13800000008").getString("phone"));

        Long codeRecordId = ((Number) record("13800000008").get("id")).longValue();
        // Tenant 5 cannot resend tenant 0's record.
        assertEquals("没有找到ID[" + codeRecordId + "]对应的已发送短信", post("/5/message-management/v1/sms/again?id=" + codeRecordId, null, NO_LIMIT).getString("desc"));
        // Resending an auth-code record makes a new code in a new row, and that code validates
        // against the new msgId.
        JSONObject resent = post("/0/message-management/v1/sms/again?id=" + codeRecordId, null, NO_LIMIT);
        assertNotNull(resent.getString("msgId"));
        Map<String, Object> fresh = record("13800000008");
        assertNotEquals(codeRecordId, ((Number) fresh.get("id")).longValue());
        assertTrue(validate(resent.getString("msgId"), "13800000008", (String) fresh.get("content")).getBooleanValue("check"));

        Long messageRecordId = ((Number) record("13800000009").get("id")).longValue();
        post("/0/message-management/v1/sms/again?id=" + messageRecordId, null, NO_LIMIT);
        // Four sends so far: two originals and two resends. The last send carries the original
        // parameters.
        assertEquals(4, STAND_INS.aliyun.getMessages().size());
        assertEquals("{\"code\":\"888888x\"}", STAND_INS.aliyun.getMessages().get(3).get("templateParam"));
        // No headers are passed, yet the lookup fails before any limit matters.
        assertEquals("没有找到ID[-1]对应的已发送短信", post("/0/message-management/v1/sms/again?id=-1", null).getString("desc"));
    }

    @Test
    void mistakesAnswerWithTheCodesMessages() {
        String code = prepareAuditedTemplate(0, 0, "验证码${code}");
        // The auth-code and message endpoints give slightly different "tenant missing" messages,
        // and the tests match each exactly.
        assertEquals("手机号码格式错误", post(CODE_URL, codeRequest("123", code), NO_LIMIT).getString("desc"));
        JSONObject noTenant = codeRequest("13800000010", code);
        noTenant.remove("tenantId");
        assertEquals("租户ID不能为空。", post(CODE_URL, noTenant, NO_LIMIT).getString("desc"));
        assertEquals("租户ID不能为空", post(SMS_URL, noTenant, NO_LIMIT).getString("desc"));
        assertEquals("模版代码不存在！", post(SMS_URL, codeRequest("13800000010", "PYT_UNKNOWN"), NO_LIMIT).getString("desc"));

        jdbc.update("update sms_template set audited = 0");
        assertEquals("模版还未审核成功！", post(CODE_URL, codeRequest("13800000010", code), NO_LIMIT).getString("desc"));
        jdbc.update("update sms_template set enabled = 0");
        assertEquals("模版已禁用！", post(SMS_URL, codeRequest("13800000010", code), NO_LIMIT).getString("desc"));

        // With template checking off, the 22-character code fails the 20-character length check
        // rather than the lookup.
        applicationProperties.getSms().setCheckTemplate(false);
        try {
            assertEquals("模板代码长度不合法，已超过20个字符！",
                    post(SMS_URL, codeRequest("13800000010", "PYT_012345678901234567"), NO_LIMIT).getString("desc"));
        } finally {
            applicationProperties.getSms().setCheckTemplate(true);
        }
        // None of the refused requests above reached the provider.
        assertTrue(STAND_INS.aliyun.getMessages().isEmpty());

        jdbc.update("update sms_template set enabled = 1, audited = 1");
        // Without X-DISABLE-LIMIT-RATE, a second request for the same mobile is refused by the
        // rate limit.
        assertEquals(1, post(CODE_URL, codeRequest("13800000011", code), "X-QUEUE", NONE).getIntValue("code"));
        assertEquals("获取证码过于频繁，请稍后重试", post(CODE_URL, codeRequest("13800000011", code), "X-QUEUE", NONE).getString("desc"));
    }

    @Test
    void smsRateIsLimitedPerMinuteHourAndDay() {
        String phone = "13900000000";
        // Clears the minute, hour and day counters for the phone so the counting starts from zero.
        for (String period : new String[]{"M", "H", "D"}) {
            redisTemplate.delete("message-center:S:" + period + ":" + phone);
        }
        // One call passes and a second in the same minute is refused, so the minute limit is one.
        redisRateLimitService.limitSmsRate(phone);
        assertThrows(RateLimitException.class, () -> redisRateLimitService.limitSmsRate(phone));
        // Clearing only the minute counter lets four more calls through, five in total for the
        // hour. The next call is then refused by the hour counter.
        for (int i = 0; i < 4; i++) {
            redisTemplate.delete("message-center:S:M:" + phone);
            redisRateLimitService.limitSmsRate(phone);
        }
        redisTemplate.delete("message-center:S:M:" + phone);
        assertThrows(RateLimitException.class, () -> redisRateLimitService.limitSmsRate(phone));
        // Clearing the minute and hour counters lets five more calls through, ten successful calls
        // in total. The next call is then refused, with only the day counter left to stop it.
        for (int i = 0; i < 5; i++) {
            redisTemplate.delete("message-center:S:M:" + phone);
            redisTemplate.delete("message-center:S:H:" + phone);
            redisRateLimitService.limitSmsRate(phone);
        }
        redisTemplate.delete("message-center:S:M:" + phone);
        redisTemplate.delete("message-center:S:H:" + phone);
        assertThrows(RateLimitException.class, () -> redisRateLimitService.limitSmsRate(phone));
    }
}

/*
 * Base class for tests that start the whole application on the fixed port 18080 and call it over
 * HTTP. The StandIns servers start once, in a static field, when the class loads. Before each test
 * it empties the message tables, the rate-limit keys in Redis, the StandIns inboxes and the
 * mailboxes, so each test starts from nothing. Helpers send JSON requests, wait on conditions, and
 * create SMS accounts, signatures and templates, including their audit at both suppliers.
 */
package com.galsarex.message;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.galsarex.message.config.ApplicationProperties;
import com.galsarex.message.service.SmsSupplierAccountService;
import com.galsarex.message.service.impl.SmsTemplateAliyunSupplierServiceImpl;
import com.galsarex.message.service.impl.SmsTemplateWwtlSupplierServiceImpl;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.function.BooleanSupplier;

import javax.annotation.Resource;

import org.junit.jupiter.api.BeforeEach;
import org.springframework.boot.test.autoconfigure.actuate.metrics.AutoConfigureMetrics;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;

import stubs.StandIns;

/**
 * 启动整个程序(本机 MariaDB、Redis、RabbitMQ)和全部替身，经 HTTP 调用各接口
 */
@AutoConfigureMetrics
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT,
        properties = {"server.port=18080", "xxl.job.executor.port=19999"})
public abstract class AbstractMessageCenterTest {

    // Being static, this is started once per JVM and shared by every subclass. The IOException is
    // wrapped because a static initializer cannot throw a checked exception.
    protected static final StandIns STAND_INS = startStandIns();

    // Subclasses pass this as the X-QUEUE header value.
    protected static final String NONE = "none";

    @Resource
    protected TestRestTemplate rest;

    @Resource
    protected JdbcTemplate jdbc;

    @Resource
    protected ApplicationProperties applicationProperties;

    @Resource
    protected SmsSupplierAccountService smsSupplierAccountService;

    @Resource
    protected SmsTemplateAliyunSupplierServiceImpl aliyunTemplateService;

    @Resource
    protected SmsTemplateWwtlSupplierServiceImpl wwtlTemplateService;

    @Resource
    protected RedisTemplate<String, String> redisTemplate;

    private static StandIns startStandIns() {
        try {
            return new StandIns();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    // The tables are emptied before the account cache is refreshed, so the refresh reads an empty
    // account table and no accounts from an earlier test remain.
    @BeforeEach
    void cleanUp() throws Exception {
        for (String table : new String[]{"sms_supplier_account", "sms_signature", "sms_template", "sms_template_audit",
                "sms_send_record", "sms_send_record_history", "email_template", "email_send_record", "email_send_record_history"}) {
            jdbc.update("delete from " + table);
        }
        // 限流计数留在 Redis 里会跨越多次运行，每个测试从零开始
        redisTemplate.delete(redisTemplate.keys("message-center:*"));
        smsSupplierAccountService.refreshLocalCache();
        STAND_INS.aliyun.getMessages().clear();
        STAND_INS.wwtl.getMessages().clear();
        STAND_INS.greenMail.purgeEmailFromAllMailboxes();
    }

    /**
     * 请求并把返回的 JSON 解析出来；headers 为请求头名和值交替排列
     */
    protected JSONObject call(HttpMethod method, String url, Object body, String... headers) {
        HttpHeaders httpHeaders = new HttpHeaders();
        httpHeaders.setContentType(MediaType.APPLICATION_JSON);
        // Header names and values alternate, so ("X-QUEUE", NONE) adds one header; an odd-length
        // array fails on headers[i + 1].
        for (int i = 0; i < headers.length; i += 2) {
            httpHeaders.add(headers[i], headers[i + 1]);
        }
        // The body is turned into JSON text with fastjson and sent as is. The answer is read as a
        // String and parsed, and an empty answer gives null.
        String answer = rest.exchange(url, method, new HttpEntity<>(body == null ? null : JSON.toJSONString(body), httpHeaders), String.class).getBody();
        return answer == null ? null : JSON.parseObject(answer);
    }

    protected JSONObject post(String url, Object body, String... headers) {
        return call(HttpMethod.POST, url, body, headers);
    }

    protected JSONObject get(String url) {
        return call(HttpMethod.GET, url, null);
    }

    // Checks up to 100 times, 200 ms apart, which is about 20 seconds. When time runs out it
    // returns without failing, so the caller must assert afterwards.
    protected static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(200L);
        }
    }

    // ---------- 短信准备数据 ----------

    protected void createAccount(String supplier, long appId, long tenantId, String account) {
        JSONObject domain = new JSONObject();
        domain.put("supplier", supplier);
        domain.put("account", account);
        // The password is derived from the account name, so each account gets a different one.
        domain.put("password", account + "-secret");
        domain.put("smsVersion", "2017-05-25");
        domain.put("enabled", true);
        post("/" + tenantId + "/message/v1/sms-supplier-accounts?appId=" + appId, domain);
        // Refreshing right after the POST lets the sending code see the new account at once.
        smsSupplierAccountService.refreshLocalCache();
    }

    protected void createSignature(String signature) {
        JSONObject domain = new JSONObject();
        domain.put("signature", signature);
        domain.put("enabled", true);
        // Signatures are always created for tenant 0 and app 0.
        post("/0/message/v1/sms-signatures?appId=0", domain);
    }

    /**
     * 新建模版，返回内部模版代码
     */
    protected String createTemplate(long appId, long tenantId, String content) {
        JSONObject dto = new JSONObject();
        dto.put("name", "通知");
        dto.put("type", "1");
        dto.put("content", content);
        dto.put("signature", "示例平台");
        post("/" + tenantId + "/message/v1/sms-templates?appId=" + appId, dto);
        // Reads back the newest template row by id, which is the one just posted because cleanUp
        // empties the table.
        return jdbc.queryForObject("select code from sms_template order by id desc limit 1", String.class);
    }

    protected String externalCode(String code, String supplier) {
        // queryForObject fails unless exactly one audit row matches the code and supplier.
        return jdbc.queryForObject("select external_code from sms_template_audit where code = ? and supplier = ?", String.class, code, supplier);
    }

    /**
     * 在两家供应商的替身上审核模版，再运行两家的定时审核结果更新
     */
    protected void audit(String code, String aliyunStatus, String wwtlStatus) {
        // Marks the template at each supplier's StandIns server, on ports 18081 and 18082, using
        // the external codes stored for that supplier.
        rest.postForObject("http://127.0.0.1:18081/stand-in/templates/" + externalCode(code, "aliyun") + "/audit?status=" + aliyunStatus + "&reason=ok", null, String.class);
        rest.postForObject("http://127.0.0.1:18082/stand-in/templates/" + externalCode(code, "wwtl") + "/audit?status=" + wwtlStatus + "&reason=ok", null, String.class);
        // The update methods are called directly, so the test does not wait for a schedule to pick
        // up the audit results.
        aliyunTemplateService.updateAuditResults();
        wwtlTemplateService.updateAuditResults();
    }
}

/*
 * Exercises the REST endpoints for SMS supplier accounts, signatures and templates, plus the
 * account cache in smsSupplierAccountService. It checks responses, rows in sms_supplier_account
 * and sms_template_audit, and the templates captured for the aliyun and wwtl suppliers. The tenant
 * id comes from the first path segment and appId from the query, and several tests show that
 * another tenant neither sees nor changes a record. Template tests create accounts and a signature
 * first, because creating a template files one audit row per configured supplier and those audits
 * decide whether the template counts as audited.
 */
package com.galsarex.message;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.galsarex.message.utils.AesUtils;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

/**
 * 短信供应商账号、签名、模版管理
 */
class SmsAdministrationTest extends AbstractMessageCenterTest {

    /**
     * Collection path for tenant 0. Callers add appId as a query parameter.
     */
    private static final String ACCOUNTS = "/0/message/v1/sms-supplier-accounts";

    /**
     * Reads the raw stored password, which is the AES ciphertext, for one account name.
     */
    private String storedPassword(String account) {
        return jdbc.queryForObject("select password from sms_supplier_account where account = ?", String.class, account);
    }

    @Test
    void supplierAccountIsStoredEncryptedListedAndUpdated() {
        createAccount("aliyun", 0, 0, "ak-default");
        String stored = storedPassword("ak-default");
        // The stored value must differ from the plain secret and decrypt back to it with the
        // configured AES password.
        assertNotEquals("ak-default-secret", stored);
        assertEquals("ak-default-secret", AesUtils.decrypt(stored, applicationProperties.getAes().getPassword()));
        // 同样的密码再加密一次，密文不同
        assertNotEquals(AesUtils.encrypt("ak-default-secret", applicationProperties.getAes().getPassword()), stored);

        // Same appId, tenant and supplier as the existing account, so creation is refused even
        // though the account name differs.
        JSONObject duplicate = new JSONObject();
        duplicate.put("supplier", "aliyun");
        duplicate.put("account", "other");
        duplicate.put("password", "x");
        assertEquals("数据重复，已经存在同样appId[0],tenantId[0]和supplier[aliyun]的记录!",
                post(ACCOUNTS + "?appId=0", duplicate).getString("desc"));

        assertEquals(1, get(ACCOUNTS + "?appId=0&supplier=aliyun&enabled=true").getIntValue("total"));
        assertEquals(0, get(ACCOUNTS + "?appId=0&supplier=wwtl").getIntValue("total"));
        JSONObject account = get(ACCOUNTS + "?appId=0").getJSONArray("list").getJSONObject(0);
        assertEquals("ak-default", get(ACCOUNTS + "/" + account.getLong("id") + "?appId=0").getString("account"));
        // 其它租户看不到、也改不了这个账号
        assertNull(get("/5/message/v1/sms-supplier-accounts/" + account.getLong("id") + "?appId=0"));
        assertEquals("数据不存在!", call(HttpMethod.PUT, "/5/message/v1/sms-supplier-accounts?appId=0", account).getString("desc"));

        // 原样送回的密文保持不变
        account.put("smsVersion", "2017-06-01");
        // Only smsVersion changes. The password field still holds what the listing returned, and
        // the stored ciphertext must come out unchanged.
        call(HttpMethod.PUT, ACCOUNTS + "?appId=0", account);
        assertEquals(stored, storedPassword("ak-default"));

        // 新密码加密保存
        account.put("password", "new-secret");
        call(HttpMethod.PUT, ACCOUNTS + "?appId=0", account);
        assertEquals("new-secret", AesUtils.decrypt(storedPassword("ak-default"), applicationProperties.getAes().getPassword()));
    }

    @Test
    void accountCacheRefreshChoosesTenantThenAppThenDefaultAccount() {
        // Three levels are set up: the default account (app 0, tenant 0), an app account for app 7
        // with supplier wwtl, and a tenant account for tenant 9 under app 7.
        createAccount("aliyun", 0, 0, "default-account");
        createAccount("wwtl", 7, 0, "app-account");
        JSONObject own = new JSONObject();
        own.put("supplier", "aliyun");
        own.put("account", "tenant-account");
        own.put("password", "pw");
        own.put("enabled", true);
        post("/9/message/v1/sms-supplier-accounts?appId=7", own);
        // The tenant account is not visible before the cache refresh, so the lookup for app 7,
        // tenant 9 falls back to the app account.
        assertEquals("app-account", smsSupplierAccountService.getAccount(7L, 9L).getAccount());

        // After the refresh, tenant 9 under app 7 gets its own account, tenant 8 falls back to the
        // app account, and app 5 falls back to the default.
        String refreshed = rest.exchange(ACCOUNTS + "/cache?appId=0", HttpMethod.PUT, null, String.class).getBody();
        assertTrue(refreshed.startsWith("Refreshed sms supplier accounts local cache"));
        assertEquals("tenant-account", smsSupplierAccountService.getAccount(7L, 9L).getAccount());
        assertEquals("pw", smsSupplierAccountService.getAccount(7L, 9L).getPassword());
        assertEquals("app-account", smsSupplierAccountService.getAccount(7L, 8L).getAccount());
        assertEquals("default-account", smsSupplierAccountService.getAccount(5L, 9L).getAccount());
        // Asking for wwtl under app 5 yields null, because the only wwtl account belongs to app 7
        // and the default account is aliyun.
        assertNull(smsSupplierAccountService.getAccount("wwtl", 5L, 9L));
    }

    @Test
    void signaturesAreCreatedFoundListedAndUpdated() {
        createSignature("示例平台");
        createSignature("备用签名");
        // Filtering by name and enabled matches only one of the two signatures.
        JSONObject page = get("/0/message/v1/sms-signatures?appId=0&signature=示例平台&enabled=true");
        assertEquals(1, page.getIntValue("total"));
        JSONObject signature = page.getJSONArray("list").getJSONObject(0);
        assertEquals("示例平台", get("/0/message/v1/sms-signatures/" + signature.getLong("id") + "?appId=0").getString("signature"));

        // Disabling one signature leaves one disabled and two in total.
        signature.put("enabled", false);
        call(HttpMethod.PUT, "/0/message/v1/sms-signatures?appId=0", signature);
        assertEquals(1, get("/0/message/v1/sms-signatures?appId=0&enabled=false").getIntValue("total"));
        assertEquals(2, get("/0/message/v1/sms-signatures?appId=0").getIntValue("total"));
    }

    @Test
    void templateIsCreatedAtEverySupplierAuditedAndDeleted() {
        createAccount("aliyun", 0, 0, "ak");
        createAccount("wwtl", 0, 0, "wt");
        createSignature("示例平台");

        JSONObject unknownSignature = new JSONObject();
        unknownSignature.put("name", "n");
        unknownSignature.put("content", "c");
        unknownSignature.put("signature", "无此签名");
        // A signature that was never created is reported as not audited, and no template is made.
        assertEquals("短信签名[无此签名]未审核!", post("/0/message/v1/sms-templates?appId=0", unknownSignature).getString("desc"));

        // The content repeats ${order} to check that a repeated variable keeps a single number.
        String code = createTemplate(0, 0, "您的订单${order}已发货，订单${order}由${who}配送");
        assertTrue(code.startsWith("PYT_"));
        List<String> statuses = jdbc.queryForList("select status from sms_template_audit where code = ?", String.class, code);
        assertEquals(List.of("auditing", "auditing"), statuses);
        assertTrue(STAND_INS.aliyun.getTemplates().stream().anyMatch(t -> "您的订单${order}已发货，订单${order}由${who}配送".equals(t.get("content"))));
        // aliyun receives the content unchanged. wwtl receives it with the signature in brackets
        // in front and the variables renumbered {1}, {2} in order of first appearance.
        assertTrue(STAND_INS.wwtl.getTemplates().stream().anyMatch(t -> "【示例平台】您的订单{1}已发货，订单{1}由{2}配送".equals(t.get("content"))));

        assertEquals(code, get("/0/message/v1/sms-templates/" + code + "?appId=0").getString("code"));
        // A template can also be found by its wwtl external code. An unknown external code gives
        // an empty page.
        JSONObject byExternal = get("/0/message/v1/sms-templates?appId=0&externalCode=" + externalCode(code, "wwtl"));
        assertEquals(code, byExternal.getJSONArray("list").getJSONObject(0).getString("code"));
        assertEquals(0, get("/0/message/v1/sms-templates?appId=0&externalCode=NONE").getIntValue("total"));

        // Both suppliers' audit results count as passed here, so both audit rows and the template
        // become audited.
        audit(code, "1", "2");
        assertEquals(List.of("audited", "audited"), jdbc.queryForList("select status from sms_template_audit where code = ?", String.class, code));
        assertTrue(get("/0/message/v1/sms-templates/" + code + "?appId=0").getBooleanValue("audited"));

        String external = externalCode(code, "aliyun");
        // Deleting removes the template at the supplier and every audit row. A second delete finds
        // nothing.
        assertEquals(1, call(HttpMethod.DELETE, "/0/message/v1/sms-templates/" + code + "?appId=0", null).getIntValue("code"));
        assertFalse(STAND_INS.aliyun.getTemplates().stream().anyMatch(t -> external.equals(t.get("code"))));
        assertEquals(0, jdbc.queryForObject("select count(*) from sms_template_audit", Integer.class));
        assertEquals("数据不存在!", call(HttpMethod.DELETE, "/0/message/v1/sms-templates/" + code + "?appId=0", null).getString("desc"));
    }

    @Test
    void templateIsAuditedOnlyWhenEverySupplierAuditedIt() {
        createAccount("aliyun", 0, 0, "ak");
        createAccount("wwtl", 0, 0, "wt");
        createSignature("示例平台");
        String code = createTemplate(0, 0, "活动${name}开始");
        // One supplier passes and the other fails, so the template as a whole stays unaudited.
        audit(code, "1", "3");
        assertEquals("audited", jdbc.queryForObject("select status from sms_template_audit where code = ? and supplier = 'aliyun'", String.class, code));
        assertEquals("audit_failed", jdbc.queryForObject("select status from sms_template_audit where code = ? and supplier = 'wwtl'", String.class, code));
        assertFalse(get("/0/message/v1/sms-templates/" + code + "?appId=0").getBooleanValue("audited"));
    }

    @Test
    void templateUpdateIsRefusedWhileAuditingAuditedOrDisabled() {
        createAccount("aliyun", 0, 0, "ak");
        createAccount("wwtl", 0, 0, "wt");
        createSignature("示例平台");
        String code = createTemplate(3, 30, "提醒${name}");
        JSONObject template = get("/30/message/v1/sms-templates/" + code + "?appId=3");
        template.put("content", "新提醒${name}");
        // 租户和应用取自路径和参数
        template.remove("appId");
        template.remove("tenantId");
        // A freshly created template is still auditing, which blocks updates.
        assertEquals("审核中的短信模版不可以修改!", call(HttpMethod.PUT, "/30/message/v1/sms-templates?appId=3", template).getString("desc"));

        // Once the audits are marked failed, tenant 5 cannot find tenant 30's template, while
        // tenant 30 can update it.
        jdbc.update("update sms_template_audit set status = 'audit_failed'");
        assertEquals("短信模版[" + template.getLong("id") + "]不存在!", call(HttpMethod.PUT, "/5/message/v1/sms-templates?appId=3", template).getString("desc"));
        assertEquals(1, call(HttpMethod.PUT, "/30/message/v1/sms-templates?appId=3", template).getIntValue("code"));
        assertEquals("新提醒${name}", get("/30/message/v1/sms-templates/" + code + "?appId=3").getString("content"));

        // Disabled and audited templates are both refused, each with its own message.
        jdbc.update("update sms_template set enabled = 0");
        assertEquals("禁用的短信模版不可以修改!", call(HttpMethod.PUT, "/30/message/v1/sms-templates?appId=3", template).getString("desc"));
        jdbc.update("update sms_template set enabled = 1, audited = 1");
        assertEquals("审核成功的短信模版不可以修改!", call(HttpMethod.PUT, "/30/message/v1/sms-templates?appId=3", template).getString("desc"));
    }

    @Test
    void auditUpdateGoesOnPastARemovedTemplate() {
        createAccount("aliyun", 0, 0, "ak");
        createAccount("wwtl", 0, 0, "wt");
        createSignature("示例平台");
        String removed = createTemplate(0, 0, "旧${name}");
        String kept = createTemplate(0, 0, "新${name}");
        // Deleting the template row directly leaves its audit rows behind. Auditing the kept
        // template must still update its own rows.
        jdbc.update("delete from sms_template where code = ?", removed);
        audit(kept, "1", "2");
        assertEquals(List.of("audited", "audited"), jdbc.queryForList("select status from sms_template_audit where code = ?", String.class, kept));
    }
}

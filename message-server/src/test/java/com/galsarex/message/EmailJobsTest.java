/*
 * Tests the email endpoints through the running application and checks the results in three
 * places: the mail received by the test mail server, the email_template and email_send_record
 * rows, and the JSON answers. Helpers build template and send payloads, upload files to the file
 * endpoint to get attachment URLs, and read the HTML body part. Most requests carry NO_LIMIT
 * headers so the rate limit does not interfere; the auth-code test leaves that header out on
 * purpose to check the limit.
 */
package com.galsarex.message;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.BodyPart;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

import org.junit.jupiter.api.Test;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpMethod;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/**
 * 邮件模板、邮件验证码、邮件发送(异步和同步)、发送记录和重发
 */
class EmailJobsTest extends AbstractMessageCenterTest {

    private static final String TEMPLATES = "/0/message/v1/email-templates";

    /**
     * Name and value pairs for call(): X-QUEUE=none and X-DISABLE-LIMIT-RATE=true.
     */
    private static final String[] NO_LIMIT = {"X-QUEUE", NONE, "X-DISABLE-LIMIT-RATE", "true"};

    /**
     * The subject and sender name are fixed, so tests can tell a template's sender from the
     * default one.
     */
    private JSONObject template(String code, String content) {
        JSONObject template = new JSONObject();
        template.put("appId", 0);
        template.put("templateCode", code);
        template.put("templateName", "模板" + code);
        template.put("templateType", 1);
        template.put("templateContent", content);
        template.put("subject", "模板主题");
        template.put("senderName", "模板发件人");
        return template;
    }

    /**
     * The POST answer is not used; the id is read from the table, which must hold exactly one row
     * with that code.
     */
    private long saveTemplate(String code, String content) {
        post(TEMPLATES, template(code, content));
        return jdbc.queryForObject("select id from email_template where template_code = ?", Long.class, code);
    }

    private static JSONObject mail(String email, String content) {
        JSONObject request = new JSONObject();
        request.put("appId", 0);
        request.put("email", email);
        request.put("content", content);
        return request;
    }

    /**
     * Expects a multipart message whose first part is the HTML string; any attachments follow from
     * index 1.
     */
    private static String html(MimeMessage message) throws Exception {
        return (String) ((MimeMultipart) message.getContent()).getBodyPart(0).getContent();
    }

    private String upload(String fileName, String text) {
        MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        // Overriding getFilename gives the part a file name in its Content-Disposition, so it is
        // sent as a file rather than a plain value.
        form.add("file", new ByteArrayResource(text.getBytes(StandardCharsets.UTF_8)) {
            @Override
            public String getFilename() {
                return fileName;
            }
        });
        form.add("fileName", fileName);
        // The result field is the stored file's URL, which tests later pass as fileUrl.
        return rest.postForObject("/0/file/upload", form, JSONObject.class).getString("result");
    }

    /**
     * Checks save, exists, page and list queries, and delete. It also checks that large content is
     * moved out of the table and read back whole.
     */
    @Test
    void templatesAreSavedQueriedAndDeletedWithLargeContentInFileStorage() {
        long id = saveTemplate("NOTICE", "<p>${name}，您好</p>");
        assertTrue(get(TEMPLATES + "/exists?appId=0&templateCode=NOTICE").getBooleanValue("result"));
        assertFalse(get(TEMPLATES + "/exists?appId=0&templateCode=OTHER").getBooleanValue("result"));
        assertEquals(1, get(TEMPLATES + "/page?appId=0&templateName=模板&pageNum=1&pageSize=10").getJSONObject("result").getIntValue("totalElements"));
        assertEquals("NOTICE", get(TEMPLATES + "?appId=0&templateCode=NOTICE&page=1&size=10").getJSONArray("list").getJSONObject(0).getString("templateCode"));

        // 300 copies of a 3-character string plus the 7 characters of the tags make 907
        // characters.
        String large = "<p>" + "长内容".repeat(300) + "</p>";
        JSONObject update = template("NOTICE", large);
        update.put("id", id);
        post(TEMPLATES, update);
        Map<String, Object> row = jdbc.queryForMap("select template_content, file_id from email_template where id = ?", id);
        // After the update the column is empty and a positive file_id points to where the content
        // was stored instead.
        assertEquals("", row.get("template_content"));
        assertTrue(((Number) row.get("file_id")).longValue() > 0);
        assertEquals(large, get(TEMPLATES + "/" + id).getJSONObject("result").getString("templateContent"));

        assertEquals(1, call(HttpMethod.DELETE, TEMPLATES + "/" + id, null).getIntValue("code"));
        // A second delete of the same id answers with the not-found message instead of code 1.
        assertEquals("id为[" + id + "]的模板不存在", call(HttpMethod.DELETE, TEMPLATES + "/" + id, null).getString("message"));
        assertEquals("id为[" + id + "]的模板不存在", get(TEMPLATES + "/" + id).getString("message"));
    }

    /**
     * Sends a code from a template, then checks every validate answer: wrong address, wrong code,
     * success, reuse and unknown msgId. It ends with the unknown-template answer and the rate
     * limit.
     */
    @Test
    void authCodeIsMailedFromTheTemplateAndValidated() throws Exception {
        saveTemplate("LOGIN", "<p>您的验证码是：${code}</p>");
        JSONObject request = new JSONObject();
        request.put("tenantId", 0);
        request.put("appId", 0);
        request.put("email", "zhangsan@mail.example");
        request.put("templateCode", "LOGIN");
        JSONObject answer = post("/0/message/v1/email/auth-code", request, NO_LIMIT);
        String msgId = answer.getString("msgId");

        MimeMessage message = STAND_INS.greenMail.getReceivedMessages()[0];
        // The code mail uses this fixed subject, not the template's own subject.
        assertEquals("【重要】示例平台安全验证", message.getSubject());
        Matcher matcher = Pattern.compile("验证码是：(\\d{6})").matcher(html(message));
        assertTrue(matcher.find());
        String code = matcher.group(1);
        // The record for the address is expected to have status 2 once the mail is sent.
        assertEquals(2, jdbc.queryForObject("select status from email_send_record where email = 'zhangsan@mail.example'", Integer.class));

        JSONObject validate = new JSONObject();
        validate.put("msgId", msgId);
        validate.put("email", "lisi@mail.example");
        validate.put("code", code);
        assertEquals("发送和校验的邮箱账号不一致。", post("/0/message/v1/email/auth-code/validate", validate).getString("desc"));
        validate.put("email", "zhangsan@mail.example");
        // Picks a six-digit value sure to differ from the real code.
        validate.put("code", code.equals("000000") ? "111111" : "000000");
        assertEquals("验证码输入有误。", post("/0/message/v1/email/auth-code/validate", validate).getString("desc"));
        validate.put("code", code);
        assertTrue(post("/0/message/v1/email/auth-code/validate", validate).getBooleanValue("check"));
        // After one successful check the code cannot be checked again.
        assertEquals("请先发送验证码。", post("/0/message/v1/email/auth-code/validate", validate).getString("desc"));
        validate.put("msgId", "unknown");
        assertEquals("请先发送验证码。", post("/0/message/v1/email/auth-code/validate", validate).getString("desc"));

        request.put("templateCode", "NOPE");
        assertEquals("未查询到对应模板templateCode:NOPE,appId:0", post("/0/message/v1/email/auth-code", request, NO_LIMIT).getString("desc"));
        request.put("templateCode", "LOGIN");
        request.put("email", "limit@mail.example");
        // Without X-DISABLE-LIMIT-RATE, a second request for the same address in this test is
        // refused; it is the first request only because cleanUp cleared the counters in Redis.
        post("/0/message/v1/email/auth-code", request, "X-QUEUE", NONE);
        assertEquals("获取证码过于频繁，请稍后重试", post("/0/message/v1/email/auth-code", request, "X-QUEUE", NONE).getString("desc"));
    }

    /**
     * Sends to a direct address plus user 1001 with one uploaded attachment, and checks the
     * default subject and sender and the attachment.
     */
    @Test
    void contentIsSentToAddressesAndUsersWithAttachments() throws Exception {
        String url = upload("report.txt", "附件内容");
        JSONObject request = mail("lisi@mail.example", "<b>月报</b>");
        JSONArray receivers = new JSONArray();
        receivers.add(JSONObject.parseObject("{\"receiverType\":\"user\",\"receiver\":\"1001\"}"));
        request.put("receiverList", receivers);
        request.put("attachments", JSONArray.parseArray("[{\"fileUrl\":\"" + url + "\",\"displayName\":\"报告\"}]"));
        assertEquals(1, post("/0/message/v1/email", request, NO_LIMIT).getIntValue("code"));

        MimeMessage[] messages = STAND_INS.greenMail.getReceivedMessages();
        // There is one message per recipient: the direct address and the one found for user 1001.
        assertEquals(2, messages.length);
        MimeMessage message = messages[0];
        assertEquals("示例邮件", message.getSubject());
        assertEquals("示例平台", ((InternetAddress) message.getFrom()[0]).getPersonal());
        BodyPart attachment = ((MimeMultipart) message.getContent()).getBodyPart(1);
        // The display name takes its extension from the uploaded file, so "报告" becomes "报告.txt";
        // the name is MIME-encoded, so it is decoded before comparing.
        assertEquals("报告.txt", MimeUtility.decodeText(attachment.getFileName()));
        assertEquals("附件内容", new String(attachment.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        // The record lists user 1001's address before the request's own address.
        assertEquals("zhangsan@mail.example,lisi@mail.example", jdbc.queryForObject("select email from email_send_record", String.class));
    }

    @Test
    void templateIsRenderedWithPropsAndTemplateSender() throws Exception {
        saveTemplate("ORDER", "<p>${name}，订单${order}已发货</p>");
        JSONObject request = mail("lisi@mail.example", null);
        request.put("templateCode", "ORDER");
        request.put("props", JSONObject.parseObject("{\"name\":\"李四\",\"order\":\"A100\"}"));
        post("/0/message/v1/email", request, NO_LIMIT);
        MimeMessage message = STAND_INS.greenMail.getReceivedMessages()[0];
        assertEquals("<p>李四，订单A100已发货</p>", html(message));
        // The sender name comes from the template, because the request sets none.
        assertEquals("模板发件人", ((InternetAddress) message.getFrom()[0]).getPersonal());
    }

    /**
     * Checks how 60 recipients are split across send records.
     */
    @Test
    void recipientsAreSplitIntoRecordsOfAtMostAThousandCharacters() throws Exception {
        JSONArray receivers = new JSONArray();
        for (int i = 0; i < 60; i++) {
            // Each address is 24 characters: 5 for the prefix, 6 digits and 13 for the domain.
            receivers.add(JSONObject.parseObject(String.format("{\"receiverType\":\"email\",\"receiver\":\"user-%06d@mail.example\"}", i)));
        }
        JSONObject request = mail(null, "群发");
        request.put("receiverList", receivers);
        post("/0/message/v1/email", request, NO_LIMIT);
        List<String> records = jdbc.queryForList("select email from email_send_record order by id", String.class);
        // 40 addresses with 39 commas take 999 characters, and 41 would take 1024, so the records
        // hold 40 and 20.
        assertEquals(2, records.size());
        assertEquals(40, records.get(0).split(",").length);
        assertEquals(20, records.get(1).split(",").length);
        assertTrue(records.get(0).length() <= 1000);
        // Although there are only two records, every recipient gets a message of its own.
        assertEquals(60, STAND_INS.greenMail.getReceivedMessages().length);
    }

    /**
     * Checks sync sending both directly and through rabbit, the address-format answer, and the
     * answer when the mail server is down.
     */
    @Test
    void syncSendAnswersOnceTheMailIsSentDirectlyOrThroughRabbit() {
        assertEquals(1, post("/0/message/v1/email/sync", mail("lisi@mail.example", "同步"), NO_LIMIT).getIntValue("code"));
        assertEquals(1, STAND_INS.greenMail.getReceivedMessages().length);
        // Without NO_LIMIT, this request goes through the rabbit queue and still answers only
        // after the mail has arrived.
        assertEquals(1, post("/0/message/v1/email/sync", mail("lisi@mail.example", "同步rabbit"), "X-QUEUE", "rabbit").getIntValue("code"));
        assertEquals(2, STAND_INS.greenMail.getReceivedMessages().length);
        assertEquals("邮箱[bad]格式不正确", post("/0/message/v1/email/sync", mail("bad", "x"), NO_LIMIT).getString("desc"));

        // 邮件服务器不可用时，答复发送的错误
        STAND_INS.greenMail.stop();
        try {
            JSONObject answer = post("/0/message/v1/email/sync", mail("lisi@mail.example", "失败"), NO_LIMIT);
            // When the send fails, the sync answer has code 0 and the SMTP connection error in
            // desc.
            assertEquals(0, answer.getIntValue("code"));
            assertTrue(answer.getString("desc").startsWith("Couldn't connect to host"));
        } finally {
            // The server is restarted even if an assertion fails, because later tests share it.
            STAND_INS.greenMail.start();
        }
    }

    @Test
    void messageBusQueueDeliversTheMail() throws Exception {
        // ApplicationProperties is a shared bean, so the queue name is set back to rabbit in
        // finally to keep other tests unaffected.
        applicationProperties.getQueue().setName("mb");
        try {
            post("/0/message/v1/email", mail("lisi@mail.example", "经消息总线"), "X-QUEUE", "mb");
            // Delivery through this queue happens asynchronously, so the test waits for it.
            await(() -> STAND_INS.greenMail.getReceivedMessages().length == 1);
        } finally {
            applicationProperties.getQueue().setName("rabbit");
        }
        assertEquals("经消息总线", html(STAND_INS.greenMail.getReceivedMessages()[0]));
    }

    /**
     * Checks listing, reading a stored record back, that another tenant cannot see or resend it,
     * and that a resend keeps the subject, sender, content and attachment.
     */
    @Test
    void recordsAreListedReadBackFromStorageAndResent() throws Exception {
        String url = upload("invoice.pdf", "pdf");
        String large = "大".repeat(1000);
        JSONObject request = mail("zhangsan@mail.example", large);
        request.put("subject", "发票");
        request.put("senderName", "财务");
        request.put("attachments", JSONArray.parseArray("[{\"fileUrl\":\"" + url + "\"}]"));
        post("/0/message/v1/email", request, NO_LIMIT);
        long id = jdbc.queryForObject("select id from email_send_record", Long.class);
        // 1000 characters of content are kept out of the table, leaving the column empty, and the
        // detail endpoint returns them whole.
        assertEquals("", jdbc.queryForObject("select content from email_send_record", String.class));

        JSONObject page = get("/0/message-management/v1/email?account=zhangsan&page=1&size=10").getJSONObject("result");
        assertEquals(1, page.getIntValue("totalElements"));
        assertEquals(0, get("/0/message-management/v1/email?account=nobody&page=1&size=10").getJSONObject("result").getIntValue("totalElements"));
        assertEquals(large, get("/0/message-management/v1/email/" + id).getJSONObject("result").getString("content"));
        // 其它租户看不到、也不能重发这封邮件
        assertEquals(0, get("/5/message-management/v1/email?page=1&size=10").getJSONObject("result").getIntValue("totalElements"));
        // The not-found text comes in result for a read but in desc for a resend.
        assertEquals("没有找到ID[" + id + "]对应的已发送邮件", get("/5/message-management/v1/email/" + id).getString("result"));
        assertEquals("没有找到ID[" + id + "]对应的已发送邮件", post("/5/message-management/v1/email/again?id=" + id, null, "X-QUEUE", NONE).getString("desc"));

        assertEquals(1, post("/0/message-management/v1/email/again?id=" + id, null, "X-QUEUE", NONE).getIntValue("code"));
        MimeMessage[] messages = STAND_INS.greenMail.getReceivedMessages();
        assertEquals(2, messages.length);
        assertEquals("发票", messages[1].getSubject());
        assertEquals("财务", ((InternetAddress) messages[1].getFrom()[0]).getPersonal());
        assertEquals(large, html(messages[1]));
        // Without a displayName, the attachment keeps the uploaded file's name.
        assertEquals("invoice.pdf", ((MimeMultipart) messages[1].getContent()).getBodyPart(1).getFileName());
        assertEquals("没有找到ID[-1]对应的已发送邮件", post("/0/message-management/v1/email/again?id=-1", null).getString("desc"));
    }

    /**
     * Checks each error answer for bad send requests, and that none of them sends any mail.
     */
    @Test
    void mistakesAnswerWithTheCodesMessages() {
        assertEquals("邮件模版代码和邮件内容不能同时为空", post("/0/message/v1/email", mail("lisi@mail.example", null), NO_LIMIT).getString("desc"));
        JSONObject unknownTemplate = mail("lisi@mail.example", null);
        unknownTemplate.put("templateCode", "NOPE");
        // This text has spaces that the auth-code endpoint's not-found text lacks; both are
        // checked exactly.
        assertEquals("未查询到对应模板templateCode: NOPE, appId:0", post("/0/message/v1/email", unknownTemplate, NO_LIMIT).getString("desc"));
        assertEquals("邮箱[bad]格式不正确", post("/0/message/v1/email", mail("bad", "x"), NO_LIMIT).getString("desc"));

        JSONObject tooMany = mail("lisi@mail.example", "x");
        List<JSONObject> attachments = new ArrayList<>();
        for (int i = 0; i < 6; i++) {
            attachments.add(JSONObject.parseObject("{\"fileUrl\":\"http://127.0.0.1:18080/none\"}"));
        }
        tooMany.put("attachments", attachments);
        // With six unreachable URLs the answer is the count error, so the count is checked before
        // the URLs are reached.
        assertEquals("附件数量不能超过5个", post("/0/message/v1/email", tooMany, NO_LIMIT).getString("desc"));
        tooMany.put("attachments", attachments.subList(0, 1));
        assertEquals("附件路径不合法或不存在或拒绝访问，请检查http://127.0.0.1:18080/none", post("/0/message/v1/email", tooMany, NO_LIMIT).getString("desc"));

        // Neither user 9999 nor user 1003 has a matching mailbox.
        for (String userId : new String[]{"9999", "1003"}) {
            JSONObject toUser = mail(null, "x");
            toUser.put("receiverList", JSONArray.parseArray("[{\"receiverType\":\"user\",\"receiver\":\"" + userId + "\"}]"));
            assertEquals("用户id" + userId + "没有匹配的邮箱", post("/0/message/v1/email", toUser, NO_LIMIT).getString("desc"));
        }
        assertEquals(0, STAND_INS.greenMail.getReceivedMessages().length);
    }
}

/*
 * Runs the xxl-job handlers through the executor, feeds MNS mail notices and RabbitMQ SMS
 * receipts, calls the message-bus callback and a few utility endpoints, then checks rows in
 * sms_send_record, email_send_record and their history tables. Job and queue tests seed their
 * input first by sending codes, inserting rows with old create_time values or queueing notices.
 * Only then do they trigger the job or publish the message, because the handlers work on what is
 * already stored. The jdbc, rest, post, get, createAccount, await and STAND_INS members inherited
 * from AbstractMessageCenterTest supply HTTP access, database access and the captured provider
 * traffic.
 */
package com.galsarex.message;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.aliyun.mns.client.MNSClient;
import com.aliyun.mns.model.Message;
import com.galsarex.message.dto.SmsCallbackReq;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.junit.jupiter.api.Test;
import org.springframework.amqp.rabbit.core.RabbitTemplate;

import stubs.XxlJobAdmin;

/**
 * xxl-job 任务(经执行器触发)、短信回执队列、消息总线回调、测试接口
 */
class JobsAndCallbacksTest extends AbstractMessageCenterTest {

    /**
     * Executor address that trigger passes to XxlJobAdmin for every job run in this class.
     */
    private static final String EXECUTOR = "127.0.0.1:19999";

    @Resource
    private MNSClient mnsClient;

    @Resource
    private RabbitTemplate rabbitTemplate;

    /**
     * Runs the named handler once with an empty parameter and returns the raw result text. Tests
     * match its "ReturnT [code=" prefix: 200 means the handler succeeded and 500 means it reported
     * a failure.
     */
    private static String trigger(String handler) throws Exception {
        return XxlJobAdmin.trigger(EXECUTOR, null, handler, "");
    }

    /**
     * JdbcTemplate.queryForObject throws when zero rows or more than one row match, so each caller
     * uses a phone that appears exactly once in sms_send_record.
     */
    private int smsStatus(String phone) {
        return jdbc.queryForObject("select status from sms_send_record where phone = ?", Integer.class, phone);
    }

    /**
     * Sends an auth code for tenant 0 on the NONE queue with rate limiting disabled, so several
     * codes can go out back to back. Callers then index STAND_INS.aliyun messages in call order.
     */
    private void sendCode(String phone) {
        JSONObject request = new JSONObject();
        request.put("tenantId", 0);
        request.put("mobile", phone);
        post("/0/message/v1/sms/auth-code", request, "X-QUEUE", NONE, "X-DISABLE-LIMIT-RATE", "true");
    }

    /**
     * Puts a raw-string body on the mail-notify MNS queue that emailStatusUpdateJob reads. The
     * body has the form X-Notify-Message-ID=<record id>#<profile>&status=..&err_msg=..
     */
    private void notice(String body) {
        Message message = new Message();
        message.setMessageBody(body, Message.MessageBodyType.RAW_STRING);
        mnsClient.getQueueRef("mail-notify").putMessage(message);
    }

    @Test
    void smsDetailQueryJobTurnsSentRecordsIntoDeliveredOrFailed() throws Exception {
        createAccount("aliyun", 0, 0, "ak-default");
        sendCode("13700000001");
        sendCode("13700000002");
        sendCode("13700000003");
        // Captured messages keep send order, so index 1 belongs to the second phone and index 2 to
        // the third. No report is posted for the first phone, yet it is expected to end as
        // delivered.
        String failed = (String) STAND_INS.aliyun.getMessages().get(1).get("id");
        String waiting = (String) STAND_INS.aliyun.getMessages().get(2).get("id");
        // A report with status 2 and an error code is expected to make the job mark the record
        // failed (record status 5, err_code copied). Report status 1 on the third message leaves
        // that record at 2.
        rest.postForObject("http://127.0.0.1:18081/stand-in/messages/" + failed + "/report?status=2&errCode=MOBILE_NOT_ON_SERVICE", null, String.class);
        rest.postForObject("http://127.0.0.1:18081/stand-in/messages/" + waiting + "/report?status=1", null, String.class);
        // Shifts every create_time back one minute so the records just sent count as older ones
        // when the job runs.
        jdbc.update("update sms_send_record set create_time = create_time - interval 1 minute");

        assertTrue(trigger("smsDetailQueryJob").contains("ReturnT [code=200"));
        Map<String, Object> delivered = jdbc.queryForMap("select * from sms_send_record where phone = '13700000001'");
        assertEquals(4, delivered.get("status"));
        assertEquals("DELIVERED", delivered.get("err_code"));
        assertTrue((Boolean) delivered.get("success"));
        assertTrue(delivered.get("report_time") != null && delivered.get("send_time") != null);
        assertEquals(5, smsStatus("13700000002"));
        assertEquals("MOBILE_NOT_ON_SERVICE", jdbc.queryForObject("select err_code from sms_send_record where phone = '13700000002'", String.class));
        // The third record got a report with status 1, which is not final, so it keeps the sent
        // status 2.
        assertEquals(2, smsStatus("13700000003"));
    }

    @Test
    void emailStatusUpdateJobMarksFailuresNoticedForThisProfileOnly() throws Exception {
        // Clears the captured MNS queue content so that afterwards its size shows how many notices
        // the job left unprocessed.
        STAND_INS.mns.getMessages().clear();
        post("/0/message/v1/email", JSONObject.parseObject("{\"email\":\"lisi@mail.example\",\"content\":\"a\"}"), "X-QUEUE", NONE);
        post("/0/message/v1/email", JSONObject.parseObject("{\"email\":\"lisi@mail.example\",\"content\":\"b\"}"), "X-QUEUE", NONE);
        List<Long> ids = jdbc.queryForList("select id from email_send_record order by id", Long.class);
        // The part after # names a profile. The dev notice is expected to be applied to the first
        // record. The prod notice stays on the queue, so the second record remains at status 2 and
        // one message is left behind.
        notice("X-Notify-Message-ID=" + ids.get(0) + "#dev&status=2&err_msg=550 User unknown");
        notice("X-Notify-Message-ID=" + ids.get(1) + "#prod&status=2&err_msg=550 User unknown");

        assertTrue(trigger("emailStatusUpdateJob").contains("ReturnT [code=200"));
        // 其它任务的结果不带这次通知的内容；指标不按邮件区分
        assertTrue(trigger("smsRecordDumpJob").contains("ReturnT [code=200, msg=null"));
        assertFalse(rest.getForObject("/actuator/prometheus", String.class).contains("msg_id="));
        Map<String, Object> failed = jdbc.queryForMap("select status, remark from email_send_record where id = ?", ids.get(0));
        assertEquals(3, failed.get("status"));
        // A 550 failure is stored as status 3, and the remark is the invalid-address tag followed
        // by the notice's err_msg.
        assertEquals("[无效地址]550 User unknown", failed.get("remark"));
        assertEquals(2, jdbc.queryForObject("select status from email_send_record where id = ?", Integer.class, ids.get(1)));
        assertEquals(1, STAND_INS.mns.getMessages().size());

        STAND_INS.mns.getMessages().clear();
        // A notice without a #profile suffix makes the job answer 500. The notice is still
        // consumed, so the queue ends empty.
        notice("X-Notify-Message-ID=" + ids.get(1) + "&status=2");
        assertTrue(trigger("emailStatusUpdateJob").contains("ReturnT [code=500"));
        assertTrue(STAND_INS.mns.getMessages().isEmpty());
    }

    @Test
    void smsDumpJobsMoveFinishedRecordsAndDeleteOldHistory() throws Exception {
        // Old rows cover statuses 1 to 4, and one row created now with status 4 checks that age
        // matters as well as status.
        String insert = "insert into sms_send_record (phone, status, create_time) values (?, ?, ?)";
        jdbc.update(insert, "old-created", 1, "2020-01-01 00:00:00");
        jdbc.update(insert, "old-sent", 2, "2020-01-01 00:00:00");
        jdbc.update(insert, "old-failed", 3, "2020-01-01 00:00:00");
        jdbc.update(insert, "old-delivered", 4, "2020-01-01 00:00:00");
        jdbc.update("insert into sms_send_record (phone, status, create_time) values ('new-delivered', 4, now())");
        // smsRecordDumpJob moves only old rows in a final status (3 failed, 4 delivered) to the
        // history table, in id order. Created (1), sent (2) and recent rows stay in
        // sms_send_record.
        assertTrue(trigger("smsRecordDumpJob").contains("ReturnT [code=200"));
        assertEquals(List.of("old-failed", "old-delivered"), jdbc.queryForList("select phone from sms_send_record_history order by id", String.class));
        assertEquals(List.of("old-created", "old-sent", "new-delivered"), jdbc.queryForList("select phone from sms_send_record order by id", String.class));

        // Making one history row recent lets smsRecordHistoryDumpJob delete only the old one, so
        // old-delivered is the only row left.
        jdbc.update("update sms_send_record_history set create_time = now() where phone = 'old-delivered'");
        assertTrue(trigger("smsRecordHistoryDumpJob").contains("ReturnT [code=200"));
        assertEquals(List.of("old-delivered"), jdbc.queryForList("select phone from sms_send_record_history", String.class));
    }

    @Test
    void emailDumpJobsMoveFinishedRecordsAndDeleteOldHistory() throws Exception {
        // Unlike SMS, email status 2 counts as finished. Old sent and failed rows move to history,
        // while the old created row and the new sent row stay.
        String insert = "insert into email_send_record (email, status, create_time) values (?, ?, ?)";
        jdbc.update(insert, "old-created", 1, "2020-01-01 00:00:00");
        jdbc.update(insert, "old-sent", 2, "2020-01-01 00:00:00");
        jdbc.update(insert, "old-failed", 3, "2020-01-01 00:00:00");
        jdbc.update("insert into email_send_record (email, status, create_time) values ('new-sent', 2, now())");
        assertTrue(trigger("emailRecordDumpJob").contains("ReturnT [code=200"));
        assertEquals(List.of("old-sent", "old-failed"), jdbc.queryForList("select email from email_send_record_history order by id", String.class));
        assertEquals(List.of("old-created", "new-sent"), jdbc.queryForList("select email from email_send_record order by id", String.class));

        // Refreshing old-failed's create_time protects it from emailRecordHistoryDumpJob, which
        // deletes the remaining old history row.
        jdbc.update("update email_send_record_history set create_time = now() where email = 'old-failed'");
        assertTrue(trigger("emailRecordHistoryDumpJob").contains("ReturnT [code=200"));
        assertEquals(List.of("old-failed"), jdbc.queryForList("select email from email_send_record_history", String.class));
    }

    @Test
    void smsCallbackReportsUpdateTheRecordWithTheirBizId() throws Exception {
        createAccount("aliyun", 0, 0, "ak-default");
        sendCode("13700000004");
        List<SmsCallbackReq> reports = new ArrayList<>();
        // Two reports travel in one batch: the first carries a biz id that matches no record, the
        // second carries the id the provider gave the code. The unknown first report must not stop
        // the second from being applied.
        for (String bizId : new String[]{"unknown^0", (String) STAND_INS.aliyun.getMessages().get(0).get("id")}) {
            SmsCallbackReq report = new SmsCallbackReq();
            report.setBiz_id(bizId);
            report.setSuccess(false);
            report.setErr_code("IS_CLOSE");
            report.setErr_msg("关机");
            report.setSend_time("2026-01-01 10:00:00");
            report.setReport_time("2026-01-01 10:00:05");
            report.setSms_size("1");
            report.setOut_id("OUT-CB");
            reports.add(report);
        }
        // The listener turns success=false with IS_CLOSE into record status 5 and copies err_code
        // and out_id. It runs asynchronously, so the test polls with await before asserting.
        rabbitTemplate.convertAndSend("sms-callback-exchange", "sms.callback.aliyun", reports);
        await(() -> smsStatus("13700000004") == 5);
        Map<String, Object> record = jdbc.queryForMap("select * from sms_send_record where phone = '13700000004'");
        assertEquals(5, record.get("status"));
        assertEquals("IS_CLOSE", record.get("err_code"));
        assertEquals("OUT-CB", record.get("out_id"));

        // 发送失败的回执没有接收时间
        sendCode("13700000007");
        // Reuses the known report, pointed at the second send's provider id, with report_time
        // cleared.
        reports.get(1).setBiz_id((String) STAND_INS.aliyun.getMessages().get(1).get("id"));
        reports.get(1).setReport_time(null);
        // new ArrayList copies the subList view so the published message holds just that one
        // report.
        rabbitTemplate.convertAndSend("sms-callback-exchange", "sms.callback.aliyun", new ArrayList<>(reports.subList(1, 2)));
        await(() -> smsStatus("13700000007") == 5);
        assertEquals(5, smsStatus("13700000007"));
    }

    @Test
    void messageBusCallbackHandlesEachPubCode() {
        createAccount("aliyun", 0, 0, "ak-default");
        // Template MB supplies the mail content for the email-auth-code-send call below.
        post("/0/message/v1/email-templates", JSONObject.parseObject("{\"appId\":0,\"templateCode\":\"MB\",\"templateContent\":\"码${code}\"}"));
        // One call for each pubCode, including an unknown "other". Every call, even the unknown
        // one, must answer code 1.
        String[][] calls = {
                {"email-send", "{\"emailList\":[\"lisi@mail.example\"],\"subject\":\"总线\",\"content\":\"总线邮件\"}"},
                {"email-auth-code-send", "{\"msgId\":\"mb-mail\",\"appId\":0,\"email\":\"lisi@mail.example\",\"templateCode\":\"MB\"}"},
                {"sms-send", "{\"tenantId\":0,\"mobile\":\"13700000005\",\"templateCode\":\"SMS_AUTH\",\"templateParamJson\":\"{\\\"code\\\":\\\"1\\\"}\"}"},
                {"sms-auth-code-send", "{\"msgId\":\"mb-sms\",\"tenantId\":0,\"mobile\":\"13700000006\"}"},
                {"other", "{}"}};
        for (String[] call : calls) {
            JSONObject request = new JSONObject();
            request.put("pubCode", call[0]);
            request.put("content", call[1]);
            assertEquals("1", post("/message/v1/mb-callback", request).getString("code"));
        }
        // Two mails (plain and auth code) and two SMS (template and auth code) reach the
        // providers. Each auth code is kept in Redis under its msgId with the SMS_AUTH_CODE_ or
        // EMAIL_AUTH_CODE_ prefix.
        assertEquals(2, STAND_INS.greenMail.getReceivedMessages().length);
        assertEquals(2, STAND_INS.aliyun.getMessages().size());
        assertTrue(redisTemplate.hasKey("SMS_AUTH_CODE_mb-sms"));
        assertTrue(redisTemplate.hasKey("EMAIL_AUTH_CODE_mb-mail"));

        JSONObject broken = new JSONObject();
        broken.put("pubCode", "sms-send");
        // A known pubCode whose content is not JSON makes the callback answer 500.
        broken.put("content", "not json");
        assertEquals("500", post("/message/v1/mb-callback", broken).getString("code"));
    }

    @Test
    void testEndpointsServeFilesIpMetricsAndRateCheck() throws Exception {
        org.springframework.util.LinkedMultiValueMap<String, Object> form = new org.springframework.util.LinkedMultiValueMap<>();
        // Overrides getFilename because Spring's form converter sends a resource as a file part
        // only when it has a filename.
        form.add("file", new org.springframework.core.io.ByteArrayResource("内容".getBytes(java.nio.charset.StandardCharsets.UTF_8)) {
            @Override
            public String getFilename() {
                return "a.txt";
            }
        });
        form.add("fileName", "a.txt");
        String url = rest.postForObject("/0/file/upload", form, JSONObject.class).getString("result");
        assertEquals("内容", rest.getForObject(url, String.class));
        // The sixth slash-separated part of the returned URL is taken as the file id. This holds
        // only while the URL keeps the same number of segments before the id.
        String fileId = url.split("/")[5];
        assertEquals(url, get("/0/file/record/" + fileId).getString("result"));
        assertEquals(url, post("/0/file/" + fileId, null).getString("result"));
        // assertTimeoutPreemptively runs the request on another thread and fails the test if it
        // takes longer than 20 seconds.
        assertEquals(200, assertTimeoutPreemptively(Duration.ofSeconds(20),
                () -> rest.getForEntity("/test/query-aliyun-email-sent-result", String.class)).getStatusCodeValue());

        assertFalse(rest.getForObject("/system/intranet-ip", String.class).isEmpty());
        // Each call bumps the error counter tagged with AmqpIOException. The exact 1.0 assumes
        // nothing else incremented it in this application context.
        rest.getForObject("/prometheus/add-email-mq-error", String.class);
        assertTrue(rest.getForObject("/actuator/prometheus", String.class)
                .contains("tower_message_error_total{mq_error=\"org.springframework.amqp.AmqpIOException\",} 1.0"));

        // Deletes the per-minute counter for the tester address so check-email-limit starts from
        // zero. Incrementing by 0 then only reads the value, which the endpoint is expected to
        // leave at 2.
        redisTemplate.delete("message-center:M:tester@mail.example");
        assertEquals(200, rest.getForEntity("/test/check-email-limit", String.class).getStatusCodeValue());
        assertEquals(2L, redisTemplate.opsForValue().increment("message-center:M:tester@mail.example", 0L));
    }
}

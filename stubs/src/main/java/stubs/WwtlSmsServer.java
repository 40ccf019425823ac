package stubs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 微网通联短信服务的替身（stand-in，不是微网通联）：应答 JSON 请求
 * /sms/send-by-content、/sms/send-by-template、/template/add、/template/query、/template/delete，
 * 返回 Result 为 succ 表示成功。新建的模版为审核中(1)，由管理接口审核为 2(通过) 或 3(未通过)；只有审核通过的模版可以发送。
 */
public class WwtlSmsServer extends StandInServer {

    private static final AtomicLong SEQUENCE = new AtomicLong(System.currentTimeMillis() % 100000);

    @Override
    protected void handle(HttpExchange exchange, String path, Map<String, String> params, String body) throws IOException {
        JSONObject request = body.isEmpty() ? new JSONObject() : JSON.parseObject(body);
        Map<String, String> answer = new LinkedHashMap<>();
        String phone = request.getString("PhoneNos");
        String tempCode = request.getString("TempCode");
        Map<String, Object> template = tempCode == null ? null : templates.get(tempCode);
        switch (path) {
            case "/sms/send-by-content":
                if (phone == null || !phone.matches("1\\d{10}")) {
                    error(answer, "phone_error", "手机号码格式错误");
                } else if (!String.valueOf(request.getString("Content")).matches("【.+】.+")) {
                    error(answer, "content_error", "短信内容须以【签名】开头");
                } else {
                    answer.put("MsgId", record(request, phone, null));
                    answer.put("Result", "succ");
                }
                break;
            case "/sms/send-by-template":
                if (phone == null || !phone.matches("1\\d{10}")) {
                    error(answer, "phone_error", "手机号码格式错误");
                } else if (template == null || !"2".equals(template.get("status"))) {
                    error(answer, "temp_error", "模版不存在或未审核通过");
                } else {
                    answer.put("MsgId", record(request, phone, tempCode));
                    answer.put("Result", "succ");
                }
                break;
            case "/template/add":
                if (AliyunSmsServer.isBlank(request.getString("Content"))) {
                    error(answer, "param_error", "模版内容不能为空");
                } else {
                    String code = "WT" + SEQUENCE.incrementAndGet();
                    Map<String, Object> added = new LinkedHashMap<>();
                    added.put("code", code);
                    added.put("name", request.getString("TempTitle"));
                    added.put("content", request.getString("Content"));
                    added.put("status", "1");
                    added.put("reason", "");
                    templates.put(code, added);
                    answer.put("TempCode", code);
                    answer.put("Result", "succ");
                }
                break;
            case "/template/query":
                if (template == null) {
                    error(answer, "temp_not_exist", "模版不存在");
                } else {
                    answer.put("TempCode", tempCode);
                    answer.put("TempStatus", String.valueOf(template.get("status")));
                    answer.put("Reason", String.valueOf(template.get("reason")));
                    answer.put("Result", "succ");
                }
                break;
            case "/template/delete":
                if (tempCode == null || templates.remove(tempCode) == null) {
                    error(answer, "temp_not_exist", "模版不存在");
                } else {
                    answer.put("Result", "succ");
                }
                break;
            default:
                respond(exchange, 404, "text/plain", "not found");
                return;
        }
        json(exchange, answer);
    }

    private String record(JSONObject request, String phone, String tempCode) {
        String msgId = String.valueOf(SEQUENCE.incrementAndGet());
        Map<String, Object> message = new LinkedHashMap<>();
        message.put("id", msgId);
        message.put("accountId", request.getString("AccountId"));
        message.put("phone", phone);
        message.put("templateCode", tempCode);
        message.put("tempParams", request.get("TempParams"));
        message.put("content", request.getString("Content"));
        message.put("sendDate", new Date());
        messages.add(message);
        return msgId;
    }

    private static void error(Map<String, String> answer, String result, String reason) {
        answer.put("Result", result);
        answer.put("Reason", reason);
    }
}

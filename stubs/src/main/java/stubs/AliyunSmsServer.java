package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

/**
 * 阿里云短信服务的替身（stand-in，不是阿里云）：应答 aliyun-java-sdk-core 发来的
 * SendSms、QuerySendDetails、AddSmsTemplate、QuerySmsTemplate、DeleteSmsTemplate 请求（参数按 Action 区分）。
 * 新建的模版为审核中(0)，由管理接口审核为 1(通过) 或 2(未通过)；只有审核通过的模版可以发送。
 * 发送的短信默认回执为发送成功(SendStatus 3, DELIVERED)，可由管理接口改为失败(2)。
 */
public class AliyunSmsServer extends StandInServer {

    private static final AtomicLong SEQUENCE = new AtomicLong(System.currentTimeMillis() % 100000);

    /**
     * @param auditedTemplates 账号下已有的、审核通过的模版代码
     */
    public AliyunSmsServer(List<String> auditedTemplates) {
        auditedTemplates.forEach(code -> templates.put(code, template(code, "", "", "0", 1)));
    }

    @Override
    protected Object auditStatus(String status) {
        return Integer.valueOf(status);
    }

    @Override
    protected void handle(HttpExchange exchange, String path, Map<String, String> params, String body) throws IOException {
        String action = String.valueOf(params.get("Action"));
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("RequestId", UUID.randomUUID().toString());
        switch (action) {
            case "SendSms":
                sendSms(params, answer);
                break;
            case "QuerySendDetails":
                querySendDetails(params, answer);
                break;
            case "AddSmsTemplate":
                if (isBlank(params.get("TemplateContent")) || isBlank(params.get("TemplateName"))) {
                    error(answer, "isv.INVALID_PARAMETERS", "模版名称和内容不能为空");
                } else {
                    String code = "SMS_" + SEQUENCE.incrementAndGet();
                    templates.put(code, template(code, params.get("TemplateName"), params.get("TemplateContent"), params.get("TemplateType"), 0));
                    ok(answer).put("TemplateCode", code);
                }
                break;
            case "QuerySmsTemplate": {
                Map<String, Object> template = templates.get(String.valueOf(params.get("TemplateCode")));
                if (template == null) {
                    error(answer, "isv.SMS_TEMPLATE_ILLEGAL", "模版不存在");
                } else {
                    ok(answer).put("TemplateCode", template.get("code"));
                    answer.put("TemplateStatus", template.get("status"));
                    answer.put("Reason", template.get("reason"));
                    answer.put("TemplateContent", template.get("content"));
                }
                break;
            }
            case "DeleteSmsTemplate":
                if (templates.remove(String.valueOf(params.get("TemplateCode"))) == null) {
                    error(answer, "isv.SMS_TEMPLATE_ILLEGAL", "模版不存在");
                } else {
                    ok(answer).put("TemplateCode", params.get("TemplateCode"));
                }
                break;
            default:
                error(answer, "InvalidAction.NotFound", "不支持的Action: " + action);
        }
        json(exchange, answer);
    }

    private void sendSms(Map<String, String> params, Map<String, Object> answer) {
        String phone = params.get("PhoneNumbers");
        Map<String, Object> template = templates.get(String.valueOf(params.get("TemplateCode")));
        // Only a single 11-digit number starting with 1 passes here. The Aliyun service also
        // accepts a comma-separated list of numbers, which this stub rejects as an illegal number.
        if (phone == null || !phone.matches("1\\d{10}")) {
            error(answer, "isv.MOBILE_NUMBER_ILLEGAL", "手机号码格式错误");
        } else if (isBlank(params.get("SignName"))) {
            error(answer, "isv.SMS_SIGNATURE_ILLEGAL", "短信签名不合法");
        } else if (template == null || !Integer.valueOf(1).equals(template.get("status"))) {
            error(answer, "isv.SMS_TEMPLATE_ILLEGAL", "短信模版不存在或未审核通过");
        } else {
            String bizId = SEQUENCE.incrementAndGet() + "^0";
            Map<String, Object> message = new LinkedHashMap<>();
            message.put("id", bizId);
            message.put("phone", phone);
            message.put("signName", params.get("SignName"));
            message.put("templateCode", params.get("TemplateCode"));
            message.put("templateParam", params.get("TemplateParam"));
            message.put("outId", params.get("OutId"));
            message.put("sendDate", new Date());
            // A sent message is reported as delivered (status 3) at once, whereas the Aliyun
            // service first reports it as waiting for a receipt (status 1).
            message.put("sendStatus", 3);
            message.put("errCode", "DELIVERED");
            messages.add(message);
            ok(answer).put("BizId", bizId);
        }
    }

    private void querySendDetails(Map<String, String> params, Map<String, Object> answer) {
        String day = String.valueOf(params.get("SendDate"));
        // PageSize and CurrentPage are ignored and every matching message is returned, unlike the
        // Aliyun service, which requires them and pages the result.
        List<Map<String, Object>> details = messages.stream()
                .filter(m -> m.get("phone").equals(params.get("PhoneNumber")))
                .filter(m -> params.get("BizId") == null || m.get("id").equals(params.get("BizId")))
                .filter(m -> new SimpleDateFormat("yyyyMMdd").format(m.get("sendDate")).equals(day))
                .map(m -> {
                    Map<String, Object> detail = new LinkedHashMap<>();
                    String sendDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(m.get("sendDate"));
                    detail.put("PhoneNum", m.get("phone"));
                    detail.put("SendStatus", m.get("sendStatus"));
                    detail.put("ErrCode", m.get("errCode"));
                    detail.put("TemplateCode", m.get("templateCode"));
                    detail.put("OutId", m.get("outId"));
                    detail.put("SendDate", sendDate);
                    detail.put("ReceiveDate", sendDate);
                    return detail;
                }).collect(Collectors.toList());
        ok(answer).put("TotalCount", details.size());
        answer.put("SmsSendDetailDTOs", Map.of("SmsSendDetailDTO", details));
    }

    private static Map<String, Object> template(String code, String name, String content, String type, int status) {
        Map<String, Object> template = new LinkedHashMap<>();
        template.put("code", code);
        template.put("name", name);
        template.put("content", content);
        template.put("type", type);
        template.put("status", status);
        template.put("reason", "");
        return template;
    }

    private static Map<String, Object> ok(Map<String, Object> answer) {
        answer.put("Code", "OK");
        answer.put("Message", "OK");
        return answer;
    }

    private static void error(Map<String, Object> answer, String code, String message) {
        answer.put("Code", code);
        answer.put("Message", message);
    }

    static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }
}

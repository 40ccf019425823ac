package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 阿里云 MNS 队列的替身（stand-in，不是阿里云 MNS）：应答 aliyun-sdk-mns 的 XML 接口
 * POST /queues/{queue}/messages（发送）、GET /queues/{queue}/messages（取出一条，取出后 30 秒内不可见）、
 * DELETE /queues/{queue}/messages?ReceiptHandle=..（删除）。消息正文按原样保存和返回。
 */
public class MnsServer extends StandInServer {

    private static final String NS = "http://mns.aliyuncs.com/doc/v1";

    private static final Pattern BODY = Pattern.compile("<MessageBody>(.*)</MessageBody>", Pattern.DOTALL);

    private static final long INVISIBLE_MILLIS = 30_000L;

    @Override
    protected synchronized void handle(HttpExchange exchange, String path, Map<String, String> params, String body) throws IOException {
        String[] parts = path.split("/");
        // Any queue name is accepted, so a queue that was never created acts as an empty one here.
        // MNS answers QueueNotExist for such a queue.
        if (parts.length != 4 || !"queues".equals(parts[1]) || !"messages".equals(parts[3])) {
            error(exchange, 404, "QueueNotExist", "队列不存在");
            return;
        }
        String queue = parts[2];
        exchange.getResponseHeaders().set("x-mns-request-id", UUID.randomUUID().toString());
        switch (exchange.getRequestMethod()) {
            case "POST": {
                Matcher matcher = BODY.matcher(body);
                String text = unescape(matcher.find() ? matcher.group(1) : "");
                Map<String, Object> message = new LinkedHashMap<>();
                message.put("id", UUID.randomUUID().toString().replace("-", "").toUpperCase());
                message.put("queue", queue);
                message.put("body", text);
                message.put("enqueueTime", System.currentTimeMillis());
                message.put("nextVisibleTime", 0L);
                message.put("dequeueCount", 0);
                messages.add(message);
                respond(exchange, 201, "text/xml", xml("<MessageId>" + message.get("id") + "</MessageId><MessageBodyMD5>" + md5(text) + "</MessageBodyMD5>"));
                break;
            }
            case "GET": {
                long now = System.currentTimeMillis();
                // The waitseconds long-poll parameter and message priority are ignored: the first
                // stored visible message of the queue is returned at once, or MessageNotExist if
                // there is none.
                Map<String, Object> message = messages.stream()
                        .filter(m -> queue.equals(m.get("queue")) && (long) m.get("nextVisibleTime") <= now)
                        .findFirst().orElse(null);
                if (message == null) {
                    error(exchange, 404, "MessageNotExist", "Message not exist.");
                    return;
                }
                String handle = UUID.randomUUID().toString();
                message.put("receiptHandle", handle);
                message.put("nextVisibleTime", now + INVISIBLE_MILLIS);
                message.put("dequeueCount", (int) message.get("dequeueCount") + 1);
                respond(exchange, 200, "text/xml", xml("<MessageId>" + message.get("id") + "</MessageId>"
                        + "<ReceiptHandle>" + handle + "</ReceiptHandle>"
                        + "<MessageBodyMD5>" + md5((String) message.get("body")) + "</MessageBodyMD5>"
                        + "<MessageBody>" + escape((String) message.get("body")) + "</MessageBody>"
                        + "<EnqueueTime>" + message.get("enqueueTime") + "</EnqueueTime>"
                        + "<NextVisibleTime>" + message.get("nextVisibleTime") + "</NextVisibleTime>"
                        + "<FirstDequeueTime>" + now + "</FirstDequeueTime>"
                        + "<DequeueCount>" + message.get("dequeueCount") + "</DequeueCount>"
                        + "<Priority>8</Priority>"));
                break;
            }
            case "DELETE":
                if (messages.removeIf(m -> queue.equals(m.get("queue")) && String.valueOf(params.get("ReceiptHandle")).equals(m.get("receiptHandle")))) {
                    respond(exchange, 204, "text/xml", "");
                } else {
                    error(exchange, 404, "ReceiptHandleError", "The receipt handle you provide is not valid.");
                }
                break;
            default:
                error(exchange, 405, "MethodNotAllowed", "不支持的请求方法");
        }
    }

    private static void error(HttpExchange exchange, int status, String code, String message) throws IOException {
        respond(exchange, status, "text/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error xmlns=\"" + NS + "\"><Code>" + code
                + "</Code><Message>" + message + "</Message><RequestId>" + UUID.randomUUID() + "</RequestId><HostId>127.0.0.1</HostId></Error>");
    }

    private static String xml(String content) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Message xmlns=\"" + NS + "\">" + content + "</Message>";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String unescape(String text) {
        return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
    }

    private static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02X", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}

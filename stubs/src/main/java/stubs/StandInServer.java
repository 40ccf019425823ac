package stubs;

import com.alibaba.fastjson.JSON;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 替身服务器的基类（stand-in，不是真实的外部服务）：在本机端口上用 JDK 自带的 HTTP 服务器应答，
 * 记录收到的消息和持有的模版。管理接口：GET /stand-in/messages（收到的消息），GET /stand-in/templates（持有的模版），
 * POST /stand-in/templates/{code}/audit?status=..&reason=..（模版审核结果，status 为供应商自己的审核状态值），
 * POST /stand-in/messages/{id}/report?status=..&errCode=..（短信回执）。
 */
public abstract class StandInServer {

    protected final List<Map<String, Object>> messages = new CopyOnWriteArrayList<>();

    protected final Map<String, Map<String, Object>> templates = new ConcurrentHashMap<>();

    private HttpServer server;

    public StandInServer start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::dispatch);
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public List<Map<String, Object>> getMessages() {
        return messages;
    }

    public Collection<Map<String, Object>> getTemplates() {
        return templates.values();
    }

    /**
     * 应答供应商协议的请求
     */
    protected abstract void handle(HttpExchange exchange, String path, Map<String, String> params, String body) throws IOException;

    /**
     * 管理接口给出的审核状态转为供应商的状态值
     */
    protected Object auditStatus(String status) {
        return status;
    }

    /**
     * 按消息ID找到收到的消息
     */
    protected Map<String, Object> message(String id) {
        return messages.stream().filter(m -> id.equals(m.get("id"))).findFirst().orElse(null);
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
            String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
            if (contentType.contains("x-www-form-urlencoded")) {
                params.putAll(parse(body));
            }
            String[] parts = path.split("/");
            if (path.equals("/stand-in/messages")) {
                json(exchange, messages);
            } else if (path.equals("/stand-in/templates")) {
                json(exchange, templates.values());
            } else if (path.startsWith("/stand-in/templates/") && path.endsWith("/audit")) {
                Map<String, Object> template = templates.get(parts[3]);
                if (template != null) {
                    template.put("status", auditStatus(params.get("status")));
                    template.put("reason", params.getOrDefault("reason", ""));
                }
                json(exchange, template);
            } else if (path.startsWith("/stand-in/messages/") && path.endsWith("/report")) {
                Map<String, Object> message = message(parts[3]);
                if (message != null) {
                    message.put("sendStatus", Integer.valueOf(params.get("status")));
                    message.put("errCode", params.getOrDefault("errCode", ""));
                }
                json(exchange, message);
            } else {
                handle(exchange, path, params, body);
            }
        } catch (Exception e) {
            respond(exchange, 500, "text/plain", String.valueOf(e));
        }
    }

    protected static Map<String, String> parse(String query) {
        Map<String, String> params = new HashMap<>();
        if (query == null || query.isEmpty()) {
            return params;
        }
        for (String pair : query.split("&")) {
            int i = pair.indexOf('=');
            String key = URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), StandardCharsets.UTF_8);
            params.put(key, i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
        }
        return params;
    }

    protected static void json(HttpExchange exchange, Object answer) throws IOException {
        respond(exchange, 200, "application/json;charset=UTF-8", JSON.toJSONString(answer));
    }

    protected static void respond(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}

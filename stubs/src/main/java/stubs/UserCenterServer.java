package stubs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 用户中心的替身（stand-in，不是用户中心）：按用户文件（JSON 数组，每项 id、userName、userEmailAddr）应答
 * GET /api/global/v1/users/{userId}，code 为 "1" 表示找到。
 */
public class UserCenterServer extends StandInServer {

    private final List<JSONObject> users;

    public UserCenterServer(String usersJson) {
        this.users = JSON.parseArray(usersJson, JSONObject.class);
    }

    @Override
    protected void handle(HttpExchange exchange, String path, Map<String, String> params, String body) throws IOException {
        if (!path.startsWith("/api/global/v1/users/")) {
            respond(exchange, 404, "text/plain", "not found");
            return;
        }
        String userId = path.substring(path.lastIndexOf('/') + 1);
        Map<String, Object> answer = new LinkedHashMap<>();
        JSONObject user = users.stream().filter(u -> userId.equals(u.getString("id"))).findFirst().orElse(null);
        answer.put("code", user == null ? "0" : "1");
        answer.put("message", user == null ? "用户不存在" : "成功");
        answer.put("result", user);
        json(exchange, answer);
    }
}

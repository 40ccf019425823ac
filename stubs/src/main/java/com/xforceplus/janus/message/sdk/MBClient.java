package com.xforceplus.janus.message.sdk;

import com.xforceplus.janus.message.sdk.request.AckRequest;
import com.xforceplus.janus.message.sdk.request.PubRequest;
import com.xforceplus.janus.message.sdk.response.PubResponse;
import com.xforceplus.janus.message.sdk.response.SubResponse;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 替身（stand-in）：janus 消息总线 SDK 的客户端。总线在本进程内存中，按地址区分：
 * pub 发布的消息由 sub 拉取，拉取后 60 秒内不再可见，ack 之前超时会再次投递，ack 后删除。
 */
public class MBClient {

    private static final long INVISIBLE_MILLIS = 60_000L;

    private static final Map<String, MBClient> INSTANCES = new ConcurrentHashMap<>();

    /**
     * 回执标记 -> 消息；值为 [pubCode, businessNo, content, 下次可见时间]
     */
    private final Map<String, Object[]> messages = new LinkedHashMap<>();

    public static MBClient getInstance(String address, String token) {
        return INSTANCES.computeIfAbsent(String.valueOf(address), a -> new MBClient());
    }

    public synchronized PubResponse pub(PubRequest request) {
        if (request.getPubCode() == null || request.getRequestMessage() == null) {
            return new PubResponse(false, "pubCode和消息不能为空");
        }
        RequestMessage message = request.getRequestMessage();
        messages.put(UUID.randomUUID().toString(),
                new Object[]{request.getPubCode(), message.getBusinessNo(), message.getContent(), 0L});
        return new PubResponse(true, null);
    }

    public synchronized SubResponse sub() {
        long now = System.currentTimeMillis();
        List<SubResponse.ResponseMessage> result = new ArrayList<>();
        messages.forEach((handle, m) -> {
            if ((long) m[3] <= now) {
                m[3] = now + INVISIBLE_MILLIS;
                result.add(new SubResponse.ResponseMessage((String) m[0], (String) m[1], (String) m[2], handle));
            }
        });
        return new SubResponse(result);
    }

    public synchronized void ack(AckRequest request) {
        request.getReceiptHandles().forEach(messages::remove);
    }
}

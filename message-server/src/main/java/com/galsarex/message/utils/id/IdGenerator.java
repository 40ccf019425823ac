/*
 * Produces random request IDs and rising time-based numeric IDs, which can also be shown in base
 * 36.
 */
package com.galsarex.message.utils.id;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

/**
 * ID 生成
 */
public abstract class IdGenerator {

    private static final AtomicLong LAST = new AtomicLong();

    /**
     * 请求ID(无横线的UUID)
     */
    public static String generateRequestId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * 基于时间的递增ID(毫秒数 * 1000 + 序号)，本进程内不重复
     */
    public static long generateTimestampId() {
        // Takes the larger of last + 1 and now × 1000, atomically: at 1000 ms this gives 1000000,
        // then 1000001 within the same millisecond.
        return LAST.updateAndGet(last -> Math.max(last + 1, System.currentTimeMillis() * 1000));
    }

    /**
     * 短ID(时间ID的36进制大写形式)
     */
    public static String generateShortId() {
        // For example, 1000000 becomes "LFLS".
        return Long.toString(generateTimestampId(), 36).toUpperCase();
    }
}

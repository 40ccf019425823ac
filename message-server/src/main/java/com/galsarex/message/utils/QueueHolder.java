/*
 * Holds the queue name chosen for the current thread, which is empty until set and inherited by
 * threads started afterwards. ALLOWABLE_VALUES lists the three recognised names.
 */
package com.galsarex.message.utils;

import java.util.Arrays;
import java.util.List;

public abstract class QueueHolder {

    public static final String QUEUE_MB = "mb";
    public static final String QUEUE_RABBIT = "rabbit";
    public static final String QUEUE_NONE = "none";

    public static final List<String> ALLOWABLE_VALUES = Arrays.asList(QUEUE_MB, QUEUE_RABBIT, QUEUE_NONE);

    private static final InheritableThreadLocal<String> HOLDER = new InheritableThreadLocal<String>() {
        @Override
        protected String initialValue() {
            return "";
        }
    };

    public static String getQueueName() {
        return HOLDER.get();
    }

    public static void setQueueName(String queueName) {
        HOLDER.set(queueName);
    }

    /**
     * Removes the value so a reused thread reads the empty default again instead of a stale name.
     */
    public static void destroy() {
        HOLDER.remove();
    }
}

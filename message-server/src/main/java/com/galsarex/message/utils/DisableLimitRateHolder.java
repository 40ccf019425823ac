/*
 * Keeps a per-thread flag that reads false until set and is inherited by threads started after it
 * is set; destroy removes it so the thread reads false again.
 */
package com.galsarex.message.utils;

public abstract class DisableLimitRateHolder {

    private static final InheritableThreadLocal<Boolean> HOLDER = new InheritableThreadLocal<Boolean>() {
        @Override
        protected Boolean initialValue() {
            return false;
        }
    };

    public static Boolean getDisableLimitRate() {
        return HOLDER.get();
    }

    public static void setDisableLimitRate(Boolean disableLimitRate) {
        HOLDER.set(disableLimitRate);
    }

    public static void destroy() {
        HOLDER.remove();
    }
}

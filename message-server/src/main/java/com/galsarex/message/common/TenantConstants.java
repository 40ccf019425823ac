/*
 * Maps the tenant text "global", in any letter case, to 0 and parses anything else as a long.
 * Non-numeric or null input throws NumberFormatException.
 */
package com.galsarex.message.common;

public class TenantConstants {

    public static final String GLOBAL = "global";

    public static final String GLOBAL_TENANT_ID = "0";

    public static Long parseTenantId(String tenantId) throws NumberFormatException {
        if (GLOBAL.equalsIgnoreCase(tenantId)) {
            return 0L;
        }
        return Long.parseLong(tenantId);
    }
}

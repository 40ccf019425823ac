/*
 * Returns true only for non-null content longer than 2000 bytes in the platform default charset.
 */
package com.galsarex.message.common;

import java.util.Objects;

public class EmailUtils {

    public static boolean needOssStorage(String content) {
        if (Objects.nonNull(content) && content.getBytes().length > 2000) {
            return true;
        }
        return false;
    }

}

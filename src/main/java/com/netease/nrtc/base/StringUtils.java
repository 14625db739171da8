/*
 * Null-tolerant string checks and a joiner.
 */
package com.netease.nrtc.base;

public final class StringUtils {

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static boolean isValid(String s) {
        // Unlike isEmpty, this treats whitespace-only text such as "  " as invalid.
        return s != null && s.trim().length() > 0;
    }

    /**
     * The separator goes only between parts: join(",", "a", "b") gives "a,b", no parts give "",
     * and a null part is written as "null".
     */
    public static String join(String separator, String... parts) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                builder.append(separator);
            }
            builder.append(parts[i]);
        }
        return builder.toString();
    }
}

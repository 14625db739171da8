/*
 * Converts loosely typed configuration values to boxed numbers, booleans or strings. A Number
 * converts by the usual narrowing or widening. A String is trimmed and then parsed. cast chooses
 * the converter from the target class.
 */
package com.netease.nrtc.compat.manager;

/**
 * 配置值类型转换，无法转换时返回 null
 */
public final class ValueCaster {

    public static Integer toInteger(Object value) {
        if (value instanceof Number) {
            // Any Number is accepted; for example, a Double 3.9 becomes 3.
            return ((Number) value).intValue();
        }
        try {
            // The string is trimmed before parsing, so " 42 " gives 42. "4.2" throws
            // NumberFormatException and gives null. Any other type, including null, gives null.
            return value instanceof String ? Integer.valueOf(((String) value).trim()) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static Long toLong(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        try {
            return value instanceof String ? Long.valueOf(((String) value).trim()) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static Float toFloat(Object value) {
        if (value instanceof Number) {
            return ((Number) value).floatValue();
        }
        try {
            // Float.valueOf accepts decimal strings such as "1.5" as well as "NaN". A Boolean is
            // not a Number, so it gives null.
            return value instanceof String ? Float.valueOf(((String) value).trim()) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static Double toDouble(Object value) {
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        try {
            return value instanceof String ? Double.valueOf(((String) value).trim()) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static Boolean toBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof String) {
            String s = ((String) value).trim();
            // Only the words true and false are accepted, in any case; for example " TRUE " gives
            // true. "1" or any Number gives null, not false.
            if ("true".equalsIgnoreCase(s) || "false".equalsIgnoreCase(s)) {
                return Boolean.valueOf(s);
            }
        }
        return null;
    }

    public static String toStr(Object value) {
        // Numbers and booleans become their toString form, for example 15 gives "15". JSON
        // objects, arrays and null give null.
        return value instanceof String || value instanceof Number || value instanceof Boolean ? value.toString() : null;
    }

    /**
     * 按元素类型转换
     */
    static Object cast(Class<?> type, Object value) {
        // Classes are compared by identity, so only these six boxed types match. A primitive class
        // such as int.class, or any other type, gives null, and then toArray drops every element.
        if (type == Integer.class) {
            return toInteger(value);
        } else if (type == Long.class) {
            return toLong(value);
        } else if (type == Float.class) {
            return toFloat(value);
        } else if (type == Double.class) {
            return toDouble(value);
        } else if (type == Boolean.class) {
            return toBoolean(value);
        } else if (type == String.class) {
            return toStr(value);
        }
        return null;
    }
}

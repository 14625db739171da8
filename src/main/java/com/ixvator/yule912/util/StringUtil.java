/*
 * Static helpers for empty checks, digit-only checks and two-decimal money text.
 */
package com.ixvator.yule912.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class StringUtil {

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    /**
     * 是否全为数字
     */
    public static boolean isNumber(String s) {
        // null throws NullPointerException. "" gives false, since the pattern needs at least one
        // ASCII digit; "012" passes.
        return s.matches("[0-9]+");
    }

    /**
     * 金额保留两位小数
     */
    public static String formatMoney(double money) {
        // valueOf goes through Double.toString, so 2.345 stays 2.345 and rounds HALF_UP to "2.35";
        // 3 gives "3.00".
        return BigDecimal.valueOf(money).setScale(2, RoundingMode.HALF_UP).toPlainString();
    }
}

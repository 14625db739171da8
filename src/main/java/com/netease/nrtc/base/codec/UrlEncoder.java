package com.netease.nrtc.base.codec;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public final class UrlEncoder {

    /**
     * 编码查询串中的一个参数值 (UTF-8)：值中的 {@code =} 与 {@code &} 也被转义
     */
    public static String encode(String s) {
        // Spaces become '+' as in form encoding, and a null value throws NullPointerException.
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }
}

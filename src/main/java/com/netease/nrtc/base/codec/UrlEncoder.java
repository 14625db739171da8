package com.netease.nrtc.base.codec;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public final class UrlEncoder {

    /**
     * 编码整个查询串：转义不安全字符，保留参数分隔符 {@code =} 与 {@code &}
     */
    public static String encode(String s, String charset) throws UnsupportedEncodingException {
        return URLEncoder.encode(s, charset).replace("%3D", "=").replace("%26", "&");
    }
}

/*
 * Wraps the parsed record properties together with a caller-given code; the list is kept by
 * reference.
 */
package com.netease.nimlib.avchat.protocol.response.call;

import com.netease.nimlib.biz.response.Response;
import com.netease.nimlib.network.packet.property.Property;

import java.util.List;

/**
 * 服务器下发的通话记录列表（每条 tag 10 为记录，tag 12 为 uid）；其命令号未定，记为 0
 */
public class CallRecordListResponse extends Response {

    private final List<Property> properties;

    public CallRecordListResponse(int code, List<Property> properties) {
        // RequestSender never produces serial 0 until its counter wraps, so this matches no
        // pending request.
        super(0, 0, code);
        this.properties = properties;
    }

    public List<Property> getProperties() {
        return properties;
    }
}

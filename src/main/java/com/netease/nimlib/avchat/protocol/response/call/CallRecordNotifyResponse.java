/*
 * Wraps one parsed record property together with a caller-given code.
 */
package com.netease.nimlib.avchat.protocol.response.call;

import com.netease.nimlib.biz.response.Response;
import com.netease.nimlib.network.packet.property.Property;

/**
 * 服务器推送的一条通话记录（tag 10）；其命令号未定，记为 0
 */
public class CallRecordNotifyResponse extends Response {

    private final Property property;

    public CallRecordNotifyResponse(int code, Property property) {
        // Serial 0 ties it to no pending request; unlike the pushes built with SUCCESS, the code
        // here comes from the caller.
        super(0, 0, code);
        this.property = property;
    }

    public Property getProperty() {
        return property;
    }
}

/*
 * Request carrying only the channel id of the call to reject; the id is fixed at construction.
 */
package com.netease.nimlib.avchat.protocol.request.call;

import com.netease.nimlib.biz.request.Request;

/**
 * 拒绝（挂断）通道上的通话
 */
public class CallRejectRequest extends Request {

    private final long channelId;

    public CallRejectRequest(long channelId) {
        this.channelId = channelId;
    }

    public long getChannelId() {
        return channelId;
    }
}

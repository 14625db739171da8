/*
 * Reports how another online client of the callee answered a chat: the agree flag, the client type
 * and a timestamp.
 */
package com.netease.nimlib.avchat.protocol.response.call;

import com.netease.nimlib.biz.response.Response;

/**
 * 被叫方另一在线客户端的应答（命令 12）
 */
public class OnlineAckNotify extends Response {

    private final long chatId;
    private final int chatType;
    private final boolean agree;
    /**
     * Kept as a raw int; no mapping to a kind of client is done here.
     */
    private final int clientType;
    private final long timestamp;

    public OnlineAckNotify(long chatId, int chatType, boolean agree, int clientType, long timestamp) {
        // Serial 0 and SUCCESS are fixed, as for the other pushes.
        super(12, 0, SUCCESS);
        this.chatId = chatId;
        this.chatType = chatType;
        this.agree = agree;
        this.clientType = clientType;
        this.timestamp = timestamp;
    }

    public long getChatId() {
        return chatId;
    }

    public int getChatType() {
        return chatType;
    }

    public boolean isAgree() {
        return agree;
    }

    public int getClientType() {
        return clientType;
    }

    public long getTimestamp() {
        return timestamp;
    }
}

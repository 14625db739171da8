/*
 * Tells this side that an account hung up a chat, along with the time taken from the server.
 */
package com.netease.nimlib.avchat.protocol.response.call;

import com.netease.nimlib.biz.response.Response;

/**
 * 对方挂断（命令 7），timestamp 为服务器时间（毫秒）
 */
public class HangUpNotify extends Response {

    private final long chatId;
    private final String account;
    private final long timestamp;

    public HangUpNotify(long chatId, String account, long timestamp) {
        // Fixed serial 0 and SUCCESS: this is a push, so it matches no pending request.
        super(7, 0, SUCCESS);
        this.chatId = chatId;
        this.account = account;
        this.timestamp = timestamp;
    }

    public long getChatId() {
        return chatId;
    }

    public String getAccount() {
        return account;
    }

    public long getTimestamp() {
        return timestamp;
    }
}

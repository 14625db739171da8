/*
 * Carries the callee's answer to the caller: which chat, which account answered, the chat type and
 * the agree flag.
 */
package com.netease.nimlib.avchat.protocol.response.call;

import com.netease.nimlib.biz.response.Response;

/**
 * 主叫收到的被叫方应答（命令 5）
 */
public class CalleeAckNotify extends Response {

    private final long chatId;
    private final String account;
    private final int chatType;
    private final boolean agree;

    public CalleeAckNotify(long chatId, String account, int chatType, boolean agree) {
        // Serial 0 and SUCCESS are fixed: this is a push, not the reply to a pending request.
        super(5, 0, SUCCESS);
        this.chatId = chatId;
        this.account = account;
        this.chatType = chatType;
        this.agree = agree;
    }

    public long getChatId() {
        return chatId;
    }

    public String getAccount() {
        return account;
    }

    public int getChatType() {
        return chatType;
    }

    public boolean isAgree() {
        return agree;
    }
}

/*
 * Carries one control command byte that an account sent within a chat, delivered as a push.
 */
package com.netease.nimlib.avchat.protocol.response.call;

import com.netease.nimlib.biz.response.Response;

/**
 * 音视频控制通知（命令 9）
 */
public class ControlNotify extends Response {

    private final long chatId;
    private final String account;
    /**
     * Kept as a raw byte; this class gives it no meaning.
     */
    private final byte controlCommand;

    public ControlNotify(long chatId, String account, byte controlCommand) {
        // Serial 0 and SUCCESS are fixed because no request is being answered.
        super(9, 0, SUCCESS);
        this.chatId = chatId;
        this.account = account;
        this.controlCommand = controlCommand;
    }

    public long getChatId() {
        return chatId;
    }

    public String getAccount() {
        return account;
    }

    public byte getControlCommand() {
        return controlCommand;
    }
}

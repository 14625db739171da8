/*
 * A one-to-one call request: chat type and target accounts are fixed at construction, while the
 * canceled flag can change later through setCanceled.
 */
package com.netease.nimlib.avchat.protocol.request.call;

import com.netease.nimlib.biz.request.Request;

import java.util.List;

/**
 * 发起一对一呼叫
 */
public class StartCallRequest extends Request {

    private final int chatType;
    private final List<String> accounts;
    private boolean canceled;

    public StartCallRequest(int chatType, List<String> accounts) {
        this.chatType = chatType;
        // The list is kept by reference, so later changes the caller makes to it show through
        // getAccounts.
        this.accounts = accounts;
    }

    public int getChatType() {
        return chatType;
    }

    public List<String> getAccounts() {
        return accounts;
    }

    public boolean isCanceled() {
        return canceled;
    }

    /**
     * 应答到达前主叫已取消
     */
    public void setCanceled(boolean canceled) {
        this.canceled = canceled;
    }
}

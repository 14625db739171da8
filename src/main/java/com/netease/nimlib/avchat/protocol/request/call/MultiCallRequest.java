/*
 * A multi-party call request that adds only a mutable canceled flag to the base request fields;
 * the flag is false until setCanceled changes it.
 */
package com.netease.nimlib.avchat.protocol.request.call;

import com.netease.nimlib.biz.request.Request;

/**
 * 发起多人呼叫
 */
public class MultiCallRequest extends Request {

    private boolean canceled;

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

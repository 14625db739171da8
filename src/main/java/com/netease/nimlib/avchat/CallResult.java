/*
 * Immutable holder for a single result code.
 */
package com.netease.nimlib.avchat;

/**
 * 结束（拒绝）通话的结果
 */
public class CallResult {

    private final int code;

    public CallResult(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}

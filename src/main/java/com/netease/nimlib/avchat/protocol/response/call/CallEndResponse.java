/*
 * A reply that fixes the command id at 3 and takes the serial and result code from the caller.
 */
package com.netease.nimlib.avchat.protocol.response.call;

import com.netease.nimlib.biz.response.Response;

/**
 * 结束（拒绝）通话的应答（命令 3）
 */
public class CallEndResponse extends Response {

    public CallEndResponse(int serial, int code) {
        super(3, serial, code);
    }
}

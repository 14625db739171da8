/*
 * A reply that carries only the base fields, with command id, serial and code all supplied by the
 * caller.
 */
package com.netease.nimlib.avchat.protocol.response.call;

import com.netease.nimlib.biz.response.Response;

/**
 * 无内容的应答（命令 4、6、8、10）
 */
public class AVChatCommonResponse extends Response {

    public AVChatCommonResponse(int commandId, int serial, int code) {
        super(commandId, serial, code);
    }
}

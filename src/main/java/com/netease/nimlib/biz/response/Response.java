/*
 * Base for incoming replies and pushes; all of its fields are fixed at construction.
 */
package com.netease.nimlib.biz.response;

/**
 * IM 服务器下发的应答或通知：命令号、所应答请求的序列号（通知为 0）、返回码
 */
public abstract class Response {

    public static final int SUCCESS = 200;

    private final byte commandId;
    private final int serial;
    private final int code;

    protected Response(int commandId, int serial, int code) {
        // Narrowed to a byte: values 0 to 127 keep their value and larger ones wrap, so 200 would
        // read back as -56.
        this.commandId = (byte) commandId;
        this.serial = serial;
        this.code = code;
    }

    public byte getCommandId() {
        return commandId;
    }

    public int getSerial() {
        return serial;
    }

    public int getCode() {
        return code;
    }

    public boolean isSuccess() {
        return code == SUCCESS;
    }
}

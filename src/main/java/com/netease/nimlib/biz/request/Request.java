/*
 * Base for outgoing requests: the sending code sets the service and command ids and a callback,
 * and RequestSender assigns the serial just before sending.
 */
package com.netease.nimlib.biz.request;

import com.netease.nimlib.biz.RequestSender;

/**
 * 发往 IM 服务器的请求：服务号、命令号，以及 RequestSender 分配的序列号
 */
public abstract class Request {

    private byte serviceId;
    private byte commandId;
    /**
     * Stays 0 until RequestSender.send assigns one, starting from 1.
     */
    private int serial;
    /**
     * May stay null; ResponseHandler then delivers no result.
     */
    private RequestSender.Callback callback;

    public byte getServiceId() {
        return serviceId;
    }

    public void setServiceId(byte serviceId) {
        this.serviceId = serviceId;
    }

    public byte getCommandId() {
        return commandId;
    }

    public void setCommandId(byte commandId) {
        this.commandId = commandId;
    }

    public int getSerial() {
        return serial;
    }

    public void setSerial(int serial) {
        this.serial = serial;
    }

    public RequestSender.Callback getCallback() {
        return callback;
    }

    /**
     * 发送前设置，收到应答时回调
     */
    public void setCallback(RequestSender.Callback callback) {
        this.callback = callback;
    }
}

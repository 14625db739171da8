/*
 * Base for reply handlers: subclasses read the pending request by serial and finish it through
 * notifyResult.
 */
package com.netease.nimlib.biz.handler;

import com.netease.nimlib.biz.RequestSender;
import com.netease.nimlib.biz.request.Request;
import com.netease.nimlib.biz.response.Response;

/**
 * 处理 IM 连接送来的应答
 */
public abstract class ResponseHandler {

    public abstract void onResponse(Response response);

    /**
     * 该应答所对应的待应答请求
     */
    protected Request getRequest(Response response) {
        // Only reads the entry; it stays pending until notifyResult removes it.
        return RequestSender.getInstance().getPending(response.getSerial());
    }

    /**
     * 把结果（失败时只有返回码）交给请求的发送方
     */
    protected void notifyResult(Response response, Object result) {
        // Removing the entry first makes a repeat call for the same serial do nothing.
        Request request = RequestSender.getInstance().removePending(response.getSerial());
        if (request != null && request.getCallback() != null) {
            request.getCallback().onResult(response.getCode(), response.isSuccess() ? result : null);
        }
    }
}

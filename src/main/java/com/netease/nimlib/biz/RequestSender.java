/*
 * A process-wide singleton numbers each request, stores it as pending under that serial, then
 * hands it to the IM link. Response handlers later look up or remove the request by the serial
 * echoed in the reply.
 */
package com.netease.nimlib.biz;

import com.netease.nimlib.biz.request.Request;
import com.netease.nimlib.biz.send.SendPolicy;
import com.netease.nimlib.network.ImLink;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 给请求分配序列号，记为待应答，交给 IM 连接发送
 */
public final class RequestSender {

    /**
     * 请求结果回调：code 为服务器返回码，成功时 result 为结果，否则为 null
     */
    public interface Callback {
        void onResult(int code, Object result);
    }

    private static final RequestSender instance = new RequestSender();

    /**
     * Starts at 0, so the first serial handed out is 1.
     */
    private final AtomicInteger serial = new AtomicInteger();

    private final Map<Integer, Request> pending = new ConcurrentHashMap<>();

    public static RequestSender getInstance() {
        return instance;
    }

    public void send(Request request) {
        send(request, SendPolicy.DEFAULT);
    }

    public void send(Request request, SendPolicy policy) {
        request.setSerial(serial.incrementAndGet());
        // Stored before sending so that a reply arriving quickly still finds its request.
        pending.put(request.getSerial(), request);
        ImLink.send(request, policy);
    }

    public Request getPending(int serial) {
        return pending.get(serial);
    }

    public Request removePending(int serial) {
        return pending.remove(serial);
    }
}

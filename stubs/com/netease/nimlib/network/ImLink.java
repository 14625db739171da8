// Stand-in for the NIM IM server link (the IM server is not rebuilt): it keeps, in order, each request that RequestSender
// hands it, so a caller can see what was sent. The server's answers reach the handlers (ResponseHandler.onResponse) from the
// caller, as the link would deliver them.
package com.netease.nimlib.network;

import com.netease.nimlib.biz.request.Request;
import com.netease.nimlib.biz.send.SendPolicy;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ImLink {

    private static final List<Request> sent = new CopyOnWriteArrayList<>();

    public static void send(Request request, SendPolicy policy) {
        sent.add(request);
    }

    public static List<Request> getSent() {
        return sent;
    }
}

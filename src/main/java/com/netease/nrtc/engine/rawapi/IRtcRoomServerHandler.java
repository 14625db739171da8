package com.netease.nrtc.engine.rawapi;

/**
 * Result of a room server request: 200 and "success", or the server's (or the transport's) code and message.
 */
public interface IRtcRoomServerHandler {
    void onResult(int code, String msg);
}

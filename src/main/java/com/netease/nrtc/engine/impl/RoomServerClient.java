/*
 * Posts a JSON body holding the app key and room name to the server's /room/create path. The
 * outcome goes to a RoomServerResultCallback built from this client and the handler.
 */
package com.netease.nrtc.engine.impl;

import com.netease.nrtc.base.http.HttpRequest;
import com.netease.nrtc.engine.rawapi.IRtcRoomServerHandler;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client of the room server: creates a room by name for an app key.
 */
public final class RoomServerClient {
    private final String serverUrl;

    public RoomServerClient(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public void createRoom(String appKey, String roomName, IRtcRoomServerHandler handler) {
        JSONObject body = new JSONObject();
        try {
            body.put("appkey", appKey);
            body.put("room", roomName);
        } catch (JSONException e) {
            // If put fails, the trace is printed and the request is still posted with whatever the
            // body already holds.
            e.printStackTrace();
        }
        HttpRequest.post(serverUrl + "/room/create", body.toString(), new RoomServerResultCallback(this, handler));
    }
}

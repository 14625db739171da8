/*
 * Turns the outcome of an HTTP request into a single handler.onResult call, and does nothing when
 * no handler was given.
 */
package com.netease.nrtc.engine.impl;

import com.netease.nrtc.base.http.HttpRequest;
import com.netease.nrtc.engine.rawapi.IRtcRoomServerHandler;

import org.json.JSONException;
import org.json.JSONObject;

final class RoomServerResultCallback implements HttpRequest.Callback {
     final RoomServerClient owner;
     final IRtcRoomServerHandler handler;

    RoomServerResultCallback(RoomServerClient owner, IRtcRoomServerHandler handler) {
        this.owner = owner;
        this.handler = handler;
    }

    /**
     * Transport failures pass their code and message through unchanged.
     */
    @Override
    public final void onFailure(int code, String msg) {
        if (this.handler != null) {
            this.handler.onResult(code, msg);
        }

    }

    /**
     * The body's JSON "code" decides the result, with -1 when the field is missing. A 200 reports
     * (200, "success"); any other code is reported with "errmsg", so {"code":417,"errmsg":"x"}
     * gives (417, "x").
     */
    @Override
    public final void onSuccess(String body) {
        try {
            JSONObject obj = new JSONObject(body);
            int code = obj.optInt("code", -1);
            if (this.handler != null) {
                if (code == 200) {
                    this.handler.onResult(200, "success");
                } else {
                    this.handler.onResult(code, obj.optString("errmsg"));
                }
            }
        } catch (JSONException e) {
            // A body that is not valid JSON is reported as 400, with the raw body as the message.
            e.printStackTrace();
            if (this.handler != null) {
                this.handler.onResult(400, body);
            }
        }

    }
}

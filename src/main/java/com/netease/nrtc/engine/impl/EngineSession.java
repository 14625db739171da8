package com.netease.nrtc.engine.impl;

import com.netease.nrtc.net.NetEngine;

/**
 * The engine's session as the video sender sees it: packed frames go out through the net engine.
 */
public class EngineSession {
    private final NetEngine netEngine;

    public EngineSession(NetEngine netEngine) {
        this.netEngine = netEngine;
    }

    public int send(byte[] data, int len, int flags) {
        if (len <= 0) {
            return 0;
        }
        return netEngine.sendVideo(data, len, flags);
    }
}

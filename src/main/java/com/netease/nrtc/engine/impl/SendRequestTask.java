/*
 * Runnable that, only while engine.state holds 3 and a net engine exists, stores mode on the
 * engine and sends the request with the engine's session, token, room, app key and client fields.
 */
package com.netease.nrtc.engine.impl;

import com.netease.nrtc.utility.net.NetworkUtil;

final class SendRequestTask implements Runnable {
    private final RtcEngineImpl engine;
    private final int mode;

    @Override
    public final void run() {
        if (engine.state.get() == 3) {

            if (engine.netEngine != null) {
                engine.mode = mode;
                // The network type is read when the task runs, not when the task is created.
                engine.netEngine.sendRequest(engine.sessionId, mode, RtcEngineImpl.convertNetworkType(NetworkUtil.getNetworkType(EngineState.appContext)),
                        engine.token, engine.roomId, engine.appKey, engine.clientType, engine.version, engine.extras);
            }

        }
    }

    SendRequestTask(RtcEngineImpl engine, int mode) {
        this.engine = engine;
        this.mode = mode;
    }
}

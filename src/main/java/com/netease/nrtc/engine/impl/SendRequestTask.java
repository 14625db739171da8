package com.netease.nrtc.engine.impl;

final class SendRequestTask implements Runnable {
    private final RtcEngineImpl engine;
    private final int mode;

    @Override
    public final void run() {
        RtcEngineImpl engine = this.engine;
        int mode = this.mode;

        if (engine.state.get() == 3) {

            if (engine.netEngine != null) {
                engine.mode = mode;
                engine.netEngine.sendRequest(engine.sessionId, mode, RtcEngineImpl.convertNetworkType(com.netease.nrtc.utility.net.NetworkUtil.getNetworkType(EngineState.appContext)),
                        engine.token, engine.roomId, engine.appKey, engine.clientType, engine.version, engine.extras);
            }

        }
    }

    SendRequestTask(RtcEngineImpl engine, int mode) {
        this.engine = engine;
        this.mode = mode;
    }
}

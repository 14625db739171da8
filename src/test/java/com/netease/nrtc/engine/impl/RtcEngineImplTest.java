package com.netease.nrtc.engine.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.netease.nrtc.net.NetEngine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class RtcEngineImplTest {
    RtcEngineImpl engine = new RtcEngineImpl();
    NetEngine net = new NetEngine();

    @Before
    public void setUp() {
        EngineState.appContext = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) EngineState.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        engine.netEngine = net;
        engine.mode = 1;
        engine.sessionId = 42L;
        engine.token = "tok";
        engine.roomId = 7L;
        engine.appKey = "key";
        engine.clientType = 1;
        engine.version = "1.0";
        engine.extras = "x";
    }

    void runAll() throws Exception {
        engine.resetAudioJitter(11L);
        engine.resetVideoJitter(22L);
        engine.sendRequest(2);
        engine.engineThread.submit(new Runnable() { public void run() { } }).get();
    }

    @Test
    public void joinedEngineTasksReachNetEngine() throws Exception {
        engine.state.set(3);
        runAll();
        assertEquals(11L, net.audioJitterReset);
        assertEquals(22L, net.videoJitter.resetTimestamp);
        assertEquals(22L, net.videoJitter.flushTimestamp);
        assertEquals(2, engine.mode);
        // wifi -> the net engine's code 5
        assertArrayEquals(new Object[]{42L, 2, 5, "tok", 7L, "key", 1, "1.0", "x"}, net.request);
    }

    @Test
    public void engineNotJoinedDoesNothing() throws Exception {
        engine.state.set(2);
        runAll();
        assertEquals(-1L, net.audioJitterReset);
        assertEquals(-1L, net.videoJitter.resetTimestamp);
        assertNull(net.request);
        assertEquals(1, engine.mode);
    }
}

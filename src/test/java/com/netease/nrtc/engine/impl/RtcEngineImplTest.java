/*
 * Tests that RtcEngineImpl forwards jitter resets and session requests to NetEngine only while
 * joined. setUp fakes an active, connected Wi-Fi network and joins with session 42 before every
 * test. runAll queues the tasks on engineThread and then waits for a last empty task. The results
 * are read from EngineState, the engine and NetEngine's recorded fields.
 */
package com.netease.nrtc.engine.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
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
    Context app = RuntimeEnvironment.getApplication();
    NetEngine net = new NetEngine();
    RtcEngineImpl engine = new RtcEngineImpl(app, net);

    @Before
    public void setUp() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi network is what the engine reports to NetEngine as network code 5 in
        // the request.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The join values 42, "tok", 7, "key", 1, "1.0" and "x" reappear in this order in
        // net.request, with mode 2 and network code 5 after the session id.
        engine.join(42L, "tok", 7L, "key", 1, "1.0", "x");
    }

    void runAll() throws Exception {
        engine.resetAudioJitter(11L);
        engine.resetVideoJitter(22L);
        engine.sendRequest(2);
        // Waiting on an empty task submitted last lets the asserts see the earlier tasks, as long
        // as engineThread runs tasks in submission order.
        engine.engineThread.submit(new Runnable() { public void run() { } }).get();
    }

    @Test
    public void joinedEngineTasksReachNetEngine() throws Exception {
        runAll();
        assertSame(app, EngineState.appContext);
        assertEquals(42L, EngineState.sessionId);
        assertEquals("key", EngineState.appKey);
        assertEquals(11L, net.audioJitterReset);
        assertEquals(22L, net.videoJitter.resetTimestamp);
        assertEquals(22L, net.videoJitter.flushTimestamp);
        assertEquals(2, engine.mode);
        // wifi -> the net engine's code 5
        assertArrayEquals(new Object[]{42L, 2, 5, "tok", 7L, "key", 1, "1.0", "x"}, net.request);
    }

    @Test
    public void leftEngineDoesNothing() throws Exception {
        // After leave the same calls change nothing: the jitter fields keep -1, no request is made
        // and mode stays 0.
        engine.leave();
        runAll();
        assertEquals(-1L, net.audioJitterReset);
        assertEquals(-1L, net.videoJitter.resetTimestamp);
        assertNull(net.request);
        assertEquals(0, engine.mode);
    }
}

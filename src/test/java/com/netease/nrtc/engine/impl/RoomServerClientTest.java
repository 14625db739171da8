/*
 * Checks RoomServerClient against a local RoomServer. It covers a successful room creation, a
 * duplicate name and a stopped server. Each result arrives through the handler as a "code msg"
 * string in a queue.
 */
package com.netease.nrtc.engine.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.netease.nrtc.engine.rawapi.IRtcRoomServerHandler;
import com.netease.nrtc.server.RoomServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class RoomServerClientTest {
    final LinkedBlockingQueue<String> results = new LinkedBlockingQueue<>();
    final IRtcRoomServerHandler handler = new IRtcRoomServerHandler() {
        @Override
        public void onResult(int code, String msg) {
            results.add(code + " " + msg);
        }
    };

    String create(RoomServerClient client, String room) throws InterruptedException {
        client.createRoom("app-key", room, handler);
        // Blocks up to 15 s for the handler's result and returns null if none came.
        return results.poll(15, TimeUnit.SECONDS);
    }

    @Test
    public void createsRoomThenReportsTakenNameThenUnreachableServer() throws Exception {
        RoomServer server = RoomServer.start();
        RoomServerClient client = new RoomServerClient(server.address());
        assertEquals("200 success", create(client, "room-1"));
        // Creating the same room name again is answered with 417 and the room name.
        assertEquals("417 room already exists: room-1", create(client, "room-1"));
        server.stop();
        // Once the server is stopped, the client reports a failure with code -1.
        String failure = create(client, "room-2");
        assertTrue(failure, failure.startsWith("-1 "));
    }
}

// Replacement for the NRTC room server (a remote service that can't be had here): a small local HTTP server
// that keeps its rooms and answers {code, errmsg} to POST /room/create {"appkey", "room"}.
package com.netease.nrtc.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

public final class RoomServer {
    private final HttpServer server;
    private final Set<String> rooms = new HashSet<>();

    private RoomServer(String host, int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(host, port), 0);
        server.createContext("/room/create", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                JSONObject reply = new JSONObject();
                try {
                    reply = create(read(exchange.getRequestBody()));
                } catch (Exception e) {
                    put(reply, 400, "bad request: " + e.getMessage());
                }
                byte[] out = reply.toString().getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(200, out.length);
                try (OutputStream os = exchange.getResponseBody()) {
                    os.write(out);
                }
            }
        });
        server.start();
    }

    /** Starts the server on a free port of the host named by the setting nrtc.roomserver.host (this machine). */
    public static RoomServer start() throws IOException {
        return new RoomServer(System.getProperty("nrtc.roomserver.host", "localhost"), 0);
    }

    public String address() {
        InetSocketAddress a = server.getAddress();
        return "http://" + a.getHostString() + ":" + a.getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized JSONObject create(String body) throws Exception {
        JSONObject request = new JSONObject(body);
        String appKey = request.optString("appkey");
        String room = request.optString("room");
        JSONObject reply = new JSONObject();
        if (appKey.isEmpty() || room.isEmpty()) {
            return put(reply, 414, "appkey and room are required");
        }
        if (!rooms.add(appKey + "/" + room)) {
            return put(reply, 417, "room already exists: " + room);
        }
        return put(reply, 200, "");
    }

    private static JSONObject put(JSONObject reply, int code, String errmsg) {
        try {
            reply.put("code", code);
            reply.put("errmsg", errmsg);
        } catch (Exception ignored) {
        }
        return reply;
    }

    private static String read(InputStream in) throws IOException {
        byte[] data = in.readAllBytes();
        in.close();
        return new String(data, StandardCharsets.UTF_8);
    }
}

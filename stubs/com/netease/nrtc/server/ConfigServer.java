// Replacement for the NRTC config server (a remote service that can't be had here): a small local HTTP server that
// answers GET /nrtc/compat?<device query> with its config document, laid out like nrtc.cfg: {"default"|"extra": {<device tag>: {<key>: <value>}}}.
package com.netease.nrtc.server;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class ConfigServer {
    /** The document served until {@link #setDocument} is called: common values for every device. */
    public static final String DEFAULT_DOCUMENT = "{\"default\":{\"common\":{\"audio.aec.delay\":60,\"video.init.bitrate\":600}},"
            + "\"extra\":{\"common\":{\"audio.ns.level\":2}}}";

    private static HttpServer server;
    private static volatile String document = DEFAULT_DOCUMENT;
    private static volatile Map<String, String> lastQuery = Collections.emptyMap();

    /**
     * Starts the server on the given port (0: a free one) of the host named by the setting nrtc.configserver.host
     * (this machine) and returns the config URL to hand to CompatManager.init / addRemoteCompat.
     */
    public static synchronized String start(int port) throws IOException {
        stop();
        server = HttpServer.create(new InetSocketAddress(System.getProperty("nrtc.configserver.host", "localhost"), port), 0);
        server.createContext("/nrtc/compat", exchange -> {
            lastQuery = parse(exchange.getRequestURI().getRawQuery());
            byte[] out = document.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        });
        server.start();
        InetSocketAddress a = server.getAddress();
        return "http://" + a.getHostString() + ":" + a.getPort() + "/nrtc/compat";
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** Sets the config document (JSON, nrtc.cfg layout) served from now on. */
    public static void setDocument(String json) {
        document = json;
    }

    /** The decoded query parameters of the last request (the device that asked). */
    public static Map<String, String> lastQuery() {
        return lastQuery;
    }

    private static Map<String, String> parse(String query) {
        Map<String, String> map = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int i = pair.indexOf('=');
                if (i > 0) {
                    map.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return map;
    }
}

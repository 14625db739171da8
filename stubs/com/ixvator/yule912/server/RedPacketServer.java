// Stands in for the red-packet API server (remote, not available here): a small local HTTP server at the address of the
// app's red_packet_server setting. It knows accounts by token and password MD5, checks both, checks count and amount,
// and creates each packet with a new id and its message. Every answer is {code, msg, data} JSON with HTTP 200.
package com.ixvator.yule912.server;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class RedPacketServer {
    public static final int OK = 0;
    public static final int BAD_TOKEN = 401;
    public static final int BAD_PASSWORD = 402;
    public static final int BAD_COUNT = 403;
    public static final int BAD_AMOUNT = 404;
    private static final int MAX_COUNT = 100;
    private static final BigDecimal MIN_AMOUNT = new BigDecimal(30);
    private static final BigDecimal MAX_AMOUNT = new BigDecimal(1000);

    public static class Packet {
        public final String id, account, title, num, amount;

        Packet(String id, String account, String title, String num, String amount) {
            this.id = id;
            this.account = account;
            this.title = title;
            this.num = num;
            this.amount = amount;
        }

        @Override
        public String toString() {
            return "packet " + id + " from " + account + ": " + num + " x, total " + amount + ", \"" + title + "\"";
        }
    }

    private final HttpServer server;
    private final Map<String, String[]> accounts = new HashMap<>(); // token -> {account, password MD5}
    private final Map<String, Packet> packets = new HashMap<>();
    private long nextId = 10001;

    private RedPacketServer(URI base) throws IOException {
        server = HttpServer.create(new InetSocketAddress(base.getHost(), base.getPort()), 0);
        server.createContext(base.getPath() + "redpacket/create", this::create);
        server.start();
    }

    /** Starts the server at baseUrl, the app's red_packet_server setting. */
    public static RedPacketServer start(String baseUrl) throws IOException {
        return new RedPacketServer(URI.create(baseUrl));
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized void addAccount(String token, String account, String passwordMd5) {
        accounts.put(token, new String[]{account, passwordMd5});
    }

    public synchronized Packet packet(String id) {
        return packets.get(id);
    }

    private synchronized void create(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        String[] account = accounts.get(form.get("token"));
        String num = form.get("num");
        String amount = form.get("amount");
        Map<String, Object> reply = new LinkedHashMap<>();
        if (account == null) {
            reply.put("code", BAD_TOKEN);
            reply.put("msg", "登录已失效，请重新登录");
        } else if (!account[1].equals(form.get("password"))) {
            reply.put("code", BAD_PASSWORD);
            reply.put("msg", "密码错误");
        } else if (num == null || !num.matches("[0-9]{1,3}") || Integer.parseInt(num) < 1 || Integer.parseInt(num) > MAX_COUNT) {
            reply.put("code", BAD_COUNT);
            reply.put("msg", "红包个数须为1到" + MAX_COUNT + "个");
        } else if (amount == null || !amount.matches("[0-9]+(\\.[0-9]{1,2})?")
                || new BigDecimal(amount).compareTo(MIN_AMOUNT) < 0 || new BigDecimal(amount).compareTo(MAX_AMOUNT) > 0) {
            reply.put("code", BAD_AMOUNT);
            reply.put("msg", "红包金额须在" + MIN_AMOUNT + "到" + MAX_AMOUNT + "章鱼丸之间");
        } else {
            String id = String.valueOf(nextId++);
            String title = form.getOrDefault("title", "");
            packets.put(id, new Packet(id, account[0], title, num, amount));
            Map<String, String> data = new LinkedHashMap<>();
            data.put("packet_id", id);
            data.put("packet_describe", title);
            reply.put("code", OK);
            reply.put("msg", "ok");
            reply.put("data", data);
        }
        byte[] body = new Gson().toJson(reply).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}

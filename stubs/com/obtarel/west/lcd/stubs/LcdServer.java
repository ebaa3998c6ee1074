/*
 * Stand-in for the platform's server, for the tests and the example; not part of the SDK.
 * JDK only; the README shows how to run it.
 */
package com.obtarel.west.lcd.stubs;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class LcdServer {

    // sku, usdPrice, currency, value
    private static final Object[][] INVENTORY = {
            {"gold_100", 0.99, "gold", 100}, {"gold_550", 4.99, "gold", 550}, {"gold_1200", 9.99, "gold", 1200}};

    private static final class User {
        final String id = UUID.randomUUID().toString();
        int balance;
        long playedMs;
    }

    private static final class Session {
        User user;
        long expiresAt;
        long reportedMs;
    }

    /** Each request served, as printed. */
    public final List<String> log = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, User> usersByDevice = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final HttpServer http;
    private final long tokenMs;
    private final long clockAheadMs;

    /** clockAheadMs: how far this server's clock runs ahead of the machine's. */
    public LcdServer(int port, long tokenSeconds, long clockAheadMs) throws IOException {
        this.tokenMs = tokenSeconds * 1000;
        this.clockAheadMs = clockAheadMs;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = new LcdServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080, args.length > 1 ? Long.parseLong(args[1]) : 3600, 0).port();
        System.out.println("LcdServer on http://localhost:" + port);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            query.put(pair.split("=")[0], URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), UTF_8));
        }
        long now = System.currentTimeMillis() + clockAheadMs;
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String token = auth != null ? auth.substring("Bearer ".length()) : query.get("accessToken");
        Session session = sessions.get(token);
        session = session != null && session.expiresAt >= now ? session : null;
        String path = exchange.getRequestURI().getPath();
        String line = exchange.getRequestMethod() + " " + path;
        int status = 200;
        String reply;
        if (path.equals("/webview/create_session")) {
            session = new Session();
            session.user = usersByDevice.computeIfAbsent(query.get("deviceId"), id -> new User());
            sessions.put(token = UUID.randomUUID().toString(), session);
            line += " user " + session.user.id;
            reply = page("complete?payload=" + encode(credentials(token, session, now)));
        } else if (path.equals("/webview/purchase")) {
            Object[] item = null;
            for (Object[] each : INVENTORY) {
                item = each[0].equals(query.get("sku")) ? each : item;
            }
            if (session == null || item == null) {
                reply = page(session == null ? "error?code=401&message=no%20valid%20session" : "error?code=404&message=unknown%20sku");
            } else {
                session.user.balance += (Integer) item[3];
                line += " " + item[0] + " user " + session.user.id;
                reply = page("complete?payload=" + encode(balance(session.user)));
            }
        } else if (path.equals("/bank/inventory")) {
            List<String> items = new ArrayList<>();
            for (Object[] item : INVENTORY) {
                items.add(String.format("{\"sku\":\"%s\",\"usdPrice\":%s,\"currency\":\"%s\",\"value\":%d}", item));
            }
            reply = "{\"items\":" + items + "}";
        } else if (path.equals("/analytics")) {
            line += " event " + new String(exchange.getRequestBody().readAllBytes(), UTF_8);
            reply = "{}";
        } else if (session == null) {
            status = 401;
            reply = "{}";
        } else if (path.equals("/session")) {
            long duration = Long.parseLong(query.get("duration"));
            session.user.playedMs += duration - session.reportedMs;
            session.reportedMs = duration;
            line += " action " + query.get("action") + " duration " + duration + " user played " + session.user.playedMs
                    + " ms deviceToken " + exchange.getRequestHeaders().getFirst("X-LCD-DeviceToken");
            reply = credentials(token, session, now);
        } else if (path.equals("/bank/balance")) {
            reply = balance(session.user);
        } else {
            status = 404;
            reply = "{}";
        }
        log.add(line += " -> " + status);
        System.out.println("LcdServer: " + line);
        byte[] bytes = reply.getBytes(UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /** Renews the session's lifetime and answers its credentials. */
    private String credentials(String token, Session session, long now) {
        session.expiresAt = now + tokenMs;
        return String.format("{\"accessToken\":\"%s\",\"expiresAt\":%d,\"serverTime\":%d,\"user\":{\"id\":\"%s\"}}",
                token, session.expiresAt, now, session.user.id);
    }

    private static String balance(User user) {
        return "{\"balance\":" + user.balance + ",\"currency\":\"gold\"}";
    }

    /** The SDK's web view page; its link ends the web view's process. */
    private static String page(String link) {
        return "<html><body><a href=\"lcd://" + link + "\">Continue</a></body></html>";
    }

    private static String encode(String text) {
        return URLEncoder.encode(text, UTF_8).replace("+", "%20");
    }
}

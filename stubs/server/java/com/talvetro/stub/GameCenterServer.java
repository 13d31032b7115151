/*
 * Stand-in for the game-center server, for tests and the example only: a small HTTP server on
 * loopback that answers the SDK's requests from what it is sent and what it holds. The real
 * server is not part of this project.
 */
package com.talvetro.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class GameCenterServer {

    /** One exchange, with its parsed query, JSON body and OAuth header. */
    public static class Call {
        public final HttpExchange exchange;
        public final String path;
        public final Map<String, String> query = new HashMap<String, String>();
        public final Map<String, String> oauth = new HashMap<String, String>();
        public JSONObject body = new JSONObject();
        public byte[] raw;

        Call(HttpExchange exchange, String path) throws IOException {
            this.exchange = exchange;
            this.path = path;
            parsePairs(exchange.getRequestURI().getRawQuery(), "&", query);
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            if (auth != null && auth.startsWith("OAuth ")) {
                parsePairs(auth.substring(6).replace("\"", ""), ",", oauth);
            }
            raw = readAll(exchange.getRequestBody());
            String text = new String(raw, "utf-8").trim();
            if (text.startsWith("{")) {
                try {
                    body = new JSONObject(text);
                } catch (Exception e) {
                    body = new JSONObject();
                }
            }
        }

        /** A value from the JSON body, else the query. */
        public String param(String key) {
            String v = body.optString(key, null);
            return v != null ? v : query.get(key);
        }

        public void reply(int code, String text) throws IOException {
            reply(code, text.getBytes("utf-8"), "text/plain; charset=utf-8");
        }

        public void json(Object json) throws IOException {
            reply(200, json.toString().getBytes("utf-8"), "application/json; charset=utf-8");
        }

        public void error(int code, String message) throws IOException {
            JSONObject o = new JSONObject();
            try {
                o.put("error", message);
            } catch (Exception e) {
            }
            reply(code, o.toString().getBytes("utf-8"), "application/json; charset=utf-8");
        }

        public void reply(int code, byte[] bytes, String type) throws IOException {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
            OutputStream out = exchange.getResponseBody();
            out.write(bytes);
            out.close();
        }
    }

    public interface Route {
        void handle(Call call) throws Exception;
    }

    private final HttpServer mServer;
    private final Map<String, Route> mRoutes = new TreeMap<String, Route>();
    /** Every path asked for, in order, for tests to read. */
    public final java.util.List<String> requests = java.util.Collections.synchronizedList(new java.util.ArrayList<String>());

    public final Map<String, String> consumers = new ConcurrentHashMap<String, String>();
    public final String gameId = "game-1";
    /** The ads the account answer carries; null answers currentAd "-1". */
    public volatile JSONObject ads;

    public GameCenterServer() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.setExecutor(Executors.newFixedThreadPool(4));
        mServer.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath().substring(1);
            requests.add(path);
            try {
                Call call = new Call(exchange, path);
                Route route = find(path);
                if (route == null) {
                    call.error(404, "no such path " + path);
                } else {
                    route.handle(call);
                }
            } catch (Throwable t) {
                t.printStackTrace();
                exchange.sendResponseHeaders(500, -1);
            } finally {
                exchange.close();
            }
        });
        LoginApi.install(this);
        BillingApi.install(this);
        ScoreApi.install(this);
        ResourceApi.install(this);
        AdApi.install(this);
    }

    /** Routes a path, or every path under it when it ends with "/". */
    public void route(String path, Route route) {
        mRoutes.put(path, route);
    }

    private Route find(String path) {
        Route route = mRoutes.get(path);
        if (route != null) {
            return route;
        }
        for (Map.Entry<String, Route> e : mRoutes.entrySet()) {
            if (e.getKey().endsWith("/") && path.startsWith(e.getKey())) {
                route = e.getValue();
            }
        }
        return route;
    }

    public GameCenterServer start() {
        mServer.start();
        return this;
    }

    public void stop() {
        mServer.stop(0);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
    }

    static void parsePairs(String text, String separator, Map<String, String> into) throws IOException {
        if (text == null) {
            return;
        }
        for (String pair : text.split(separator)) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                into.put(URLDecoder.decode(pair.substring(0, eq).trim(), "utf-8"),
                        URLDecoder.decode(pair.substring(eq + 1).trim(), "utf-8"));
            }
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}

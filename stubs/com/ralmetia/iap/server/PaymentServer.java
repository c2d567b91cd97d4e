/*
 * Stand-in for the payment server (not part of this project): a small HTTP server on loopback
 * (127.0.0.1) answering MCloudActivity's requests with the JSON it reads.
 *   /drm/begin/<key>/<bundle>/[<lid>/]  -> {"url": "/drm/pay/", "txid": "<n>"}
 *   /drm/pay/billingdata?txid=<n>        -> state "complete", options: the product list ("lid"
 *                                           entries with name, kind, downloadable, day_limit,
 *                                           credit_limit, price, net_price, sms) of the ids it was made with
 *   /drm/pay/checkout?txid=<n>[&act=..]  -> state "cancel" with a message (unpaid)
 *   /drm/activate/<code>/?lid=..         -> state "cancel" with a message (the code is refused)
 *   /drm/euls/?lid=..                    -> state "cancel": every licence check is refused
 * Only a test may switch it to paid (setPaid): then checkout of a transaction begun with a lid, and
 * activate, answer state "complete" with the lid option and, for the demo licence, its
 * freeplayslimit and timelimit. start gives the base URL for MCloudContent.setServer.
 */
package com.ralmetia.iap.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PaymentServer {

    /** The demo licence's free plays and time limit (seconds). */
    public static final int DEMO_PLAYS = 5;
    public static final int DEMO_SECONDS = 600;

    private final String demoLid;
    private final String[] lids;
    private final Map<String, String> transactions = new ConcurrentHashMap<>(); // txid -> lid ("" without)
    private final AtomicInteger lastTxid = new AtomicInteger();
    private volatile boolean paid = false;
    private HttpServer server;

    /** demoLid: the demo licence (may be null); lids: the other licences it sells. */
    public PaymentServer(String demoLid, String... lids) {
        this.demoLid = demoLid;
        this.lids = lids;
    }

    public String start() throws IOException {
        return start(0);
    }

    /** Listens on 127.0.0.1 (port 0: any free port) and gives the base URL. */
    public String start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", this::answer);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** For tests only: paid answers complete instead of cancel. */
    public void setPaid(boolean paid) {
        this.paid = paid;
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        JSONObject body = null;
        try {
            if (path.startsWith("/drm/begin/")) {
                String[] parts = path.split("/"); // "", drm, begin, key, bundle[, lid]
                String txid = Integer.toString(lastTxid.incrementAndGet());
                transactions.put(txid, parts.length > 5 ? parts[5] : "");
                body = new JSONObject().put("url", "/drm/pay/").put("txid", txid);
            } else if (path.equals("/drm/pay/billingdata")) {
                JSONArray options = new JSONArray();
                if (demoLid != null) {
                    options.put(product(demoLid, "demo"));
                }
                for (String lid : lids) {
                    options.put(product(lid, "full"));
                }
                body = state("complete", null, null).put("options", options);
            } else if (path.equals("/drm/pay/checkout")) {
                String lid = transactions.get(String.valueOf(query.get("txid")));
                body = paid && lid != null && !lid.equals("") && !"cancel".equals(query.get("act"))
                        ? complete(lid)
                        : state("cancel", "Payment cancelled", "The payment was not completed.");
            } else if (path.startsWith("/drm/activate/")) {
                body = paid ? complete(String.valueOf(query.get("lid")))
                        : state("cancel", "Promo code", "This promo code is not valid.");
            } else if (path.startsWith("/drm/euls/")) {
                body = state("cancel", null, null);
            }
        } catch (JSONException e) {
            body = null;
        }
        byte[] bytes = (body == null ? "not found" : body.toString()).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** A state answer; with a message it carries the display (header, page, ok, cancel). */
    private static JSONObject state(String state, String header, String page) throws JSONException {
        JSONObject answer = new JSONObject().put("state", state).put("options", new JSONArray());
        if (page != null) {
            answer.put("display", new JSONObject().put("header", header).put("page", page)
                    .put("ok", "OK").put("cancel", JSONObject.NULL));
        }
        return answer;
    }

    private JSONObject complete(String lid) throws JSONException {
        JSONArray options = new JSONArray().put(option("lid", lid));
        if (lid.equals(demoLid)) {
            options.put(option("freeplayslimit", DEMO_PLAYS)).put(option("timelimit", DEMO_SECONDS));
        }
        return state("complete", null, null).put("options", options);
    }

    private static JSONObject option(String name, Object value) throws JSONException {
        return new JSONObject().put("_name", name).put("_value", value);
    }

    private static JSONObject product(String lid, String kind) throws JSONException {
        return option("lid", lid).put("name", kind.equals("demo") ? "Demo" : "Full game").put("kind", kind)
                .put("downloadable", false).put("day_limit", 1).put("credit_limit", 1)
                .put("price", "0.99").put("net_price", "0.80").put("sms", "1|0");
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> result = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    result.put(pair.substring(0, eq),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return result;
    }
}

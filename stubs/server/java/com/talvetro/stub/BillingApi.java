/*
 * Part of the game-center server stand-in (see GameCenterServer).
 */
package com.talvetro.stub;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The game's products and its payment orders. An order is registered by a test and stays unpaid
 * (2) until the test marks it paid (1) or failed (3).
 */
public class BillingApi {

    /** The game's products, identifier to price, in answer order. */
    public static final Map<String, Float> products = Collections.synchronizedMap(new LinkedHashMap<String, Float>());

    private static final Map<String, Order> sOrders = new ConcurrentHashMap<String, Order>();

    private static class Order {
        final String product;
        final int paymethod;
        volatile int status = 2;

        Order(String product, int paymethod) {
            this.product = product;
            this.paymethod = paymethod;
        }
    }

    static {
        reset();
    }

    /** Back to the two default products and no orders. */
    public static void reset() {
        products.clear();
        products.put("gold", 1f);
        products.put("gem", 6f);
        sOrders.clear();
    }

    /** Registers an unpaid order for a product, to be paid with paymethod. */
    public static void order(String orderId, String productIdentifier, int paymethod) {
        sOrders.put(orderId, new Order(productIdentifier, paymethod));
    }

    /** Marks a registered order paid (1) or failed (3). */
    public static void mark(String orderId, int status) {
        sOrders.get(orderId).status = status;
    }

    static void install(GameCenterServer server) {
        server.route("payment/items", call -> {
            JSONArray items = new JSONArray();
            synchronized (products) {
                for (Map.Entry<String, Float> e : products.entrySet()) {
                    JSONObject product = new JSONObject().put("identifier", e.getKey()).put("price", e.getValue());
                    items.put(new JSONObject().put("product", product));
                }
            }
            call.json(new JSONObject().put("Item", items));
        });
        server.route("payment/checkorder", call -> {
            String ids = call.param("order_ids");
            if (ids == null) {
                call.error(400, "order_ids missing");
                return;
            }
            JSONArray results = new JSONArray();
            for (String id : ids.split(",")) {
                Order order = sOrders.get(id);
                if (order != null) {
                    results.put(new JSONObject().put("product", new JSONObject().put("identifier", order.product))
                            .put("status", order.status).put("paymethod", order.paymethod).put("order_id", id));
                }
            }
            call.json(new JSONObject().put("PaymentResult", results));
        });
        server.route("paymentcallback/sdk",
                call -> call.reply(200, String.valueOf(sOrders.containsKey(String.valueOf(call.param("order_id"))))));
    }
}

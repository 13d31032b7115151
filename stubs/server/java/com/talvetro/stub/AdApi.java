/*
 * Part of the game-center server stand-in (see GameCenterServer): the ad in the account answer
 * and the ad apks under ad/.
 */
package com.talvetro.stub;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdApi {

    /** The apks served under ad/, by file name. */
    private static final Map<String, byte[]> APKS = new ConcurrentHashMap<String, byte[]>();
    /** The Range header of each ad/ request (null when it had none), in order. */
    public static final List<String> ranges = Collections.synchronizedList(new ArrayList<String>());
    /** When set, an apk answer stops after its first half until this is counted down (10 s at most). */
    public static volatile CountDownLatch hold;
    /** When set, an apk is sent chunked, without a Content-Length. */
    public static volatile boolean chunked;

    static void install(GameCenterServer server) {
        server.route("ad/", call -> {
            String range = call.exchange.getRequestHeaders().getFirst("Range");
            ranges.add(range);
            byte[] apk = APKS.get(call.path.substring("ad/".length()));
            if (apk == null) {
                call.error(404, "no such apk");
                return;
            }
            int from = 0;
            if (range != null && range.matches("bytes=\\d+-")) {
                from = Integer.parseInt(range.substring(6, range.length() - 1));
                if (from >= apk.length) {
                    call.exchange.getResponseHeaders().set("Content-Range", "bytes */" + apk.length);
                    call.error(416, "range not satisfiable");
                    return;
                }
                call.exchange.getResponseHeaders().set("Content-Range",
                        "bytes " + from + "-" + (apk.length - 1) + "/" + apk.length);
            }
            byte[] body = Arrays.copyOfRange(apk, from, apk.length);
            call.exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
            call.exchange.sendResponseHeaders(from > 0 ? 206 : 200, chunked ? 0 : body.length);
            OutputStream out = call.exchange.getResponseBody();
            out.write(body, 0, body.length / 2);
            out.flush();
            CountDownLatch latch = hold;
            if (latch != null) {
                latch.await(10, TimeUnit.SECONDS);
            }
            out.write(body, body.length / 2, body.length - body.length / 2);
            out.close();
        });
    }

    /**
     * Makes the account answer carry this apk as the current ad; returns the apk's url.
     */
    public static String addAd(GameCenterServer server, String id, String name, byte[] apk) throws JSONException {
        String file = id + ".apk";
        APKS.put(file, apk);
        String url = server.baseUrl() + "ad/" + file;
        JSONObject ad = new JSONObject().put("id", id).put("name", name).put("url", url).put("size", apk.length);
        server.ads = new JSONObject().put("currentAd", id)
                .put("ads", new JSONObject().put("Ad", new JSONArray().put(ad)));
        return url;
    }
}

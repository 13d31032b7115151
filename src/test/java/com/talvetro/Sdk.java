package com.talvetro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.talvetro.gamecenter.DGCDelegate;
import com.talvetro.gamecenter.config.Configuration;
import com.talvetro.gamecenter.resource.Player;
import com.talvetro.gc.DGCInternal;
import com.talvetro.stub.GameCenterServer;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.Robolectric;

/**
 * Starts the SDK from a game Activity against the server stand-in, as a game would.
 */
public class Sdk {

    public static final String KEY = "test-key";
    public static final String SECRET = "test-secret";

    public static GameCenterServer server;
    public static Activity activity;
    /** What the game's delegate was told, in order. */
    public static final List<String> told = new ArrayList<String>();

    public static final DGCDelegate DELEGATE = new DGCDelegate() {
        public void onDashboardAppear() { told.add("appear"); }
        public void onDashboardDisappear() { told.add("disappear"); }
        public void onUserLoggedIn(Player player) { told.add("player:" + player.id); }
        public void onUserLoggedIn() { told.add("loggedIn"); }
    };

    /** A fresh server and a fresh SDK; the server is kept when one is running. */
    public static GameCenterServer server() throws Exception {
        if (server == null) {
            server = new GameCenterServer().start();
        }
        server.consumers.put(KEY, SECRET);
        Configuration.DGC_SERVER_URL = server.baseUrl();
        Configuration.DGC_SERVER_URL_HTTPS = server.baseUrl();
        Configuration.DGC_SERVICE_URL = server.baseUrl();
        return server;
    }

    /** Starts the SDK from a new game Activity and waits until the background login ends. */
    public static DGCInternal start() throws Exception {
        reset();
        server();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        DGCInternal.getInstance().initialize(activity, KEY, SECRET, DELEGATE);
        clearOfflineOrders();
        waitLogin();
        return DGCInternal.getInstance();
    }

    public static void waitLogin() throws Exception {
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return !DGCInternal.getInstance().isLoginInProgress();
            }
        });
    }

    /** How often the server was asked for path. */
    public static int count(String path) {
        return Collections.frequency(new ArrayList<String>(server.requests), path);
    }

    /** Runs the main looper until cond holds (10 s at most, else fails). */
    public static void idleUntil(Callable<Boolean> cond) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.call()) {
                return;
            }
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
        throw new AssertionError("timed out");
    }

    /** Waits until the running SDK's update and requests have ended and their answers are in. */
    public static void settle() throws Exception {
        final ThreadPoolExecutor pool = DGCInternal.getInstance().getPoolExecutor();
        Thread update = (Thread) field(DGCInternal.class, "mUpdateVersion").get(DGCInternal.getInstance());
        if (update != null) {
            update.join(10000);
        }
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return pool.getActiveCount() == 0 && pool.getQueue().isEmpty();
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Drops the SDK's singletons and cached state, which outlive a Robolectric test. */
    public static void reset() throws Exception {
        told.clear();
        DGCInternal old = (DGCInternal) field(DGCInternal.class, "sInstance").get(null);
        if (old != null && old.getPoolExecutor() != null) {
            // an earlier test's requests must not answer into this one
            try {
                settle();
            } finally {
                old.getPoolExecutor().shutdownNow();
            }
        }
        for (String name : new String[] { "com.talvetro.gc.DGCInternal", "com.talvetro.gc.LoginMode",
                "com.talvetro.gc.SQLiteHelper", "com.talvetro.gc.ApiCallQueue",
                "com.talvetro.gc.DevSettingsSynchronizer", "com.talvetro.gamecenter.payment.PaymentAPI",
                "com.talvetro.gamecenter.ui.WebViewCache", "com.talvetro.gc.offline.OffLineDB" }) {
            Class<?> c = Class.forName(name);
            for (Field f : c.getDeclaredFields()) {
                int m = f.getModifiers();
                if (Modifier.isStatic(m) && !Modifier.isFinal(m) && (f.getType() == c
                        || name.endsWith("SQLiteHelper") || f.getName().equals("storeHelper"))) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
    }

    static Field field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** Empties OfflineSupport's order ids kept from an earlier test; call it once a context is set. */
    static void clearOfflineOrders() throws Exception {
        Field orders = Class.forName("com.talvetro.gc.support.OfflineSupport").getDeclaredField("sOrderIdList");
        orders.setAccessible(true);
        ((List<?>) orders.get(null)).clear();
    }
}

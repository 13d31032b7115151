/*
 * Runs the payment module under Robolectric against the stub billing server and checks when the
 * order-check poll fires and what it does with each pending order. Each test calls start(), which
 * logs in and installs a delegate that records purchase callbacks into heard. The tests then move
 * the main looper's virtual clock with idle(). nextPollAfter proves the poll's timing by counting
 * payment/checkorder requests one second before and at the expected moment. offline reaches
 * OfflineSupport's private static state by reflection so a restart can be simulated.
 */
package com.talvetro.payment;

import static com.talvetro.Sdk.count;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import com.talvetro.Sdk;
import com.talvetro.analysis.SkyNetAgent;
import com.talvetro.gamecenter.config.Configuration;
import com.talvetro.gamecenter.payment.*;
import com.talvetro.gamecenter.resource.Payment;
import com.talvetro.gc.LoginMode;
import com.talvetro.gc.support.OfflineSupport;
import com.talvetro.stub.BillingApi;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;
import java.util.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PaymentTest {

    /**
     * Callback log in arrival order, as "paid:<id>" or "failed:<id>:<code>", filled by the
     * delegate that start() installs.
     */
    private final List<String> heard = new ArrayList<String>();
    /**
     * Set by start(), so every test must call start() before using it.
     */
    private PaymentAPI api;

    @Before
    public void setUp() {
        // The stub server and the purchase record are reached through static members, so they are
        // cleared here to keep one test's orders out of the next.
        BillingApi.reset();
        SkyNetAgent.purchases.clear();
    }

    @Test
    public void productsAfterLogin() throws Exception {
        start();
        // The stub catalog offers two products. A known identifier returns its product (gem costs
        // 6), and an unknown one returns null.
        assertEquals(2, api.productsList().size());
        assertEquals(6f, api.findItemByIdentifier("gem").product.price, 0);
        assertNull(api.findItemByIdentifier("none"));
    }

    @Test
    public void pollRetriesAMinuteLaterUntilProductsSync() throws Exception {
        // Login with an empty catalog, so the first poll 30 s later cannot settle the order. Once
        // the catalog is restored and synced, the next poll must come 60 s later.
        BillingApi.products.clear();
        start();
        api.addPurchaseRequest("o1");
        idle(30);
        BillingApi.reset();
        api.syncProductsInternal();
        Sdk.idleUntil(() -> api.productsList().size() == 2);
        nextPollAfter(60);
    }

    @Test
    public void pollSettlesPaidAndFailedOrdersAndKeepsTheRest() throws Exception {
        start();
        // Status 1 settles as paid and 3 as failed, reported with code -1. Status 2 stays pending,
        // and so does an order for the unknown product "none".
        order("paid", "gold", 1);
        order("failed", "gem", 3);
        order("unpaid", "gold", 2);
        order("unknown", "none", 1);
        nextPollAfter(30);
        Sdk.idleUntil(() -> handler().hasMessages(LoginMode.MSG_START_MONITOR));
        assertEquals(Arrays.asList("paid:gold", "failed:gem:-1"), heard);
        // Only the paid order is added to SkyNetAgent.purchases.
        assertEquals("[gold,1.0,5]", SkyNetAgent.purchases.toString());
        List<String> pending = new ArrayList<String>();
        for (Payment p : api.purcharseRequests()) {
            pending.add(p.order_id);
        }
        assertEquals(Arrays.asList("unpaid", "unknown"), pending);
        // With orders still pending after a successful check, the next poll is 600 s away rather
        // than 60.
        nextPollAfter(600);
    }

    @Test
    public void pollRetriesAMinuteAfterAFailedCheck() throws Exception {
        start();
        order("o1", "gold", 2);
        // Points the server at a local port where the check is expected to fail. The next line
        // restores the URL before the retry, so the retry can reach the stub.
        Configuration.DGC_SERVER_URL = "http://127.0.0.1:1/";
        idle(30);
        Sdk.idleUntil(() -> handler().hasMessages(LoginMode.MSG_START_MONITOR));
        Configuration.DGC_SERVER_URL = Sdk.server.baseUrl();
        nextPollAfter(60);
    }

    @Test
    public void offlineOrdersOutliveARestartAndLeaveOnceTheServerKnowsThem() throws Exception {
        start();
        // "known" exists on the stub server and "lost" does not. Both are kept offline for
        // re-sending.
        BillingApi.order("known", "gold", 5);
        OfflineSupport.addOfflineSupport("known");
        OfflineSupport.addOfflineSupport("lost");
        String file = new String(Files.readAllBytes(new File(Sdk.activity.getFilesDir(), "OfflineSupport").toPath()));
        // The saved file must not hold the order ids as plain text.
        assertFalse(file.contains("known") || file.contains("lost"));
        offline(null).clear(); // a restart: the ids in memory are lost and read back
        offline("load");
        // Baseline count of callback requests. Background login must send two more, one per
        // offline id.
        int sent = count("paymentcallback/sdk");
        LoginMode.getInstance().backgroundLogin();
        Sdk.waitLogin();
        // The login resends both ids and drops only the one the server knows, so one id remains in
        // memory.
        Sdk.idleUntil(() -> count("paymentcallback/sdk") == sent + 2 && offline(null).size() == 1);
        // Reloading from the file shows the removal was also written to storage.
        offline("load");
        assertEquals(Arrays.asList("lost"), offline(null));
    }

    private void start() throws Exception {
        Sdk.start();
        api = PaymentAPI.getInstance(Sdk.activity);
        api.setDelegate(new PaymentDelegate() {
            public void onProductPurchased(PayableProduct p) {
                heard.add("paid:" + p.identifier);
            }

            public void onProductPurchaseFailed(PayableProduct p, PaymentError e) {
                heard.add("failed:" + p.identifier + ":" + e.code);
            }
        });
        // productsList() stays null until the product fetch after login completes.
        Sdk.idleUntil(() -> api.productsList() != null);
    }

    /** An order known to the server with the given status, pending in PaymentAPI. */
    private void order(String id, String product, int status) {
        BillingApi.order(id, product, 5);
        // Status 2 is never passed to mark. The order keeps the status BillingApi.order gave it,
        // which the poll test treats as unpaid.
        if (status != 2) {
            BillingApi.mark(id, status);
        }
        api.addPurchaseRequest(id);
    }

    /** The poll comes seconds from now: not a second before. */
    private void nextPollAfter(int seconds) throws Exception {
        int before = count("payment/checkorder");
        // One second short of the deadline, the poll message must still be queued and no check
        // request may have been sent.
        idle(seconds - 1);
        assertTrue(handler().hasMessages(LoginMode.MSG_START_MONITOR));
        assertEquals(before, count("payment/checkorder"));
        idle(1);
        // The last second elapses and the test waits until the request count rises.
        Sdk.idleUntil(() -> count("payment/checkorder") > before);
    }

    private static void idle(int seconds) {
        // Advances the main looper's virtual clock and runs every message that falls due in that
        // span.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static android.os.Handler handler() {
        // Handler on which the MSG_START_MONITOR messages wait until the next poll.
        return LoginMode.getInstance().getPayHandler();
    }

    /** Calls OfflineSupport's method by name, then gives its order ids. */
    @SuppressWarnings("unchecked")
    private static List<String> offline(String method) throws Exception {
        if (method != null) {
            // Looked up with no parameter types and invoked on null, so method must name a
            // no-argument static method.
            Method m = OfflineSupport.class.getDeclaredMethod(method);
            m.setAccessible(true);
            m.invoke(null);
        }
        Field f = OfflineSupport.class.getDeclaredField("sOrderIdList");
        f.setAccessible(true);
        // Returns the live list, not a copy, so clear() on it empties OfflineSupport's own memory.
        return (List<String>) f.get(null);
    }
}

/*
 * Tests DashboardActivity, which hosts the dashboard page in a WebView. open() logs in with login
 * still in progress, so the activity must show its waiting dialog, then ends login so the page
 * loads. page() finds the WebView at a fixed place in the content view. The tests drive the
 * activity through dispatch(), through the WebViewClient's URL overrides and through key and focus
 * events. They check the WebView's last loaded URL, started intents, dialogs and logs.
 */
package com.talvetro.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.talvetro.Sdk;
import com.talvetro.gamecenter.config.Configuration;
import com.talvetro.gamecenter.ui.DashboardActivity;
import com.talvetro.gamecenter.ui.WebViewCache;
import com.talvetro.gc.DGCInternal;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
    /**
     * Bundled asset page the dashboard loads by default.
     */
    static final String INDEX = "file:///android_asset/skynet/index.html";
    DashboardActivity a;
    ProgressDialog wait;
    WebView web;

    @Before
    public void open() throws Exception {
        Sdk.start().notifyLoginProcessStatus(true); // the page waits for a login
        a = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        wait = (ProgressDialog) ShadowDialog.getLatestDialog();
        // Waits until the waiting dialog carries the login message, which shows the activity saw
        // the login in progress.
        Sdk.idleUntil(() -> "正在登录，请稍侯...".equals(shadowOf(wait).getMessage()));
        assertTrue(wait.isShowing());
        // Ending the login lets the activity load its page.
        DGCInternal.getInstance().notifyLoginProcessStatus(false);
        web = page(a);
    }

    /** Waits until the dashboard has started its page, and gives its WebView. */
    static WebView page(DashboardActivity d) throws Exception {
        Sdk.idleUntil(() -> ((ViewGroup) d.findViewById(android.R.id.content)).getChildCount() > 0);
        // The WebView is the first child of the first child of the content view. A change to that
        // layout breaks this lookup.
        return (WebView) ((ViewGroup) ((ViewGroup) d.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
    }

    String url() {
        return shadowOf(web).getLastLoadedUrl();
    }

    /**
     * Overrides the entrance with a full file URL and a query, which the last-but-one test expects
     * to be loaded exactly as given.
     */
    public static class FileEntrance extends DashboardActivity {
        @Override
        protected String initEntrance() {
            return INDEX + "?from=game";
        }
    }

    @Test
    public void loadsIndexOnceReadyAndPageActionsReachDispatch() throws Exception {
        assertEquals(INDEX, url());
        assertFalse(web.getSettings().getSavePassword());
        assertFalse(wait.isShowing());
        // The bridge is registered as "DGC" and its action(String) method carries
        // @JavascriptInterface, which page scripts need in order to call it.
        Object js = shadowOf(web).getJavascriptInterface("DGC");
        Method action = js.getClass().getMethod("action", String.class);
        assertTrue(action.isAnnotationPresent(JavascriptInterface.class));
        // The bridge class may not be public, so reflection must be allowed to call it.
        action.setAccessible(true);
        action.invoke(js, "{\"actionName\":\"log\",\"message\":\"hi\"}");
        // The "log" action writes its message under the WEBUI tag.
        assertEquals("hi", ShadowLog.getLogsForTag("WEBUI").get(0).msg);

        // dispatch accepts single-quoted JSON.
        a.dispatch("{'actionName':'changeTitle','title':'T'}");
        assertEquals("T", a.getTitle());
        a.dispatch("{'actionName':'getDeviceInfo','callback':'cb'}");
        // getDeviceInfo answers by loading javascript:cb(<json>). The regex strips that wrapper to
        // leave the JSON.
        JSONObject info = new JSONObject(url().replaceAll("^javascript:cb\\((.*)\\)$", "$1"));
        assertEquals(Build.MODEL, info.getString("model"));
        assertEquals(Build.VERSION.RELEASE, info.getString("os_version"));
        assertEquals(Configuration.DGC_SDK_VERSION, info.getString("sdk_version"));
        assertEquals(a.getPackageName(), info.getString("bundle_id"));
        assertEquals("1.0", info.getString("bundle_version"));
        assertEquals(Configuration.getDensityInt(a), info.getInt("density"));
        assertEquals(a.getResources().getConfiguration().orientation, info.getInt("orientation"));

        a.dispatch("{'actionName':'alert','title':'A','message':'M'}");
        assertEquals("M", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        wait.show();
        // dismiss hides the waiting dialog that was just shown again.
        a.dispatch("{'actionName':'dismiss'}");
        assertFalse(wait.isShowing());

        // An unknown action is logged under WebNav, and text that is not JSON is tolerated.
        // Neither one finishes the activity.
        a.dispatch("{'actionName':'nope'}"); // logged, ignored
        a.dispatch("not json");
        assertTrue(ShadowLog.getLogsForTag("WebNav").stream().anyMatch(l -> l.msg.equals("UNHANDLED ACTION: nope")));
        assertFalse(a.isFinishing());
        // returnGame finishes the activity.
        a.dispatch("{'actionName':'returnGame'}");
        assertTrue(a.isFinishing());
    }

    @Test
    public void startLoadingLoadsOnlyPagesThatAreThere() throws Exception {
        // Writes p.html into the cache root so that path exists on disk.
        Files.write(new File(WebViewCache.getRootPath(), "p.html").toPath(), "<p>p</p>".getBytes());
        String root = WebViewCache.getRootUriPath();
        // even: there to load; odd: missing
        String[] p = { "http://x.test/a", root + "q.html", root + "p.html?x=1",
                "file:///android_asset/skynet/none.html", INDEX + "#top", "ftp://x.test/a" };
        // The even paths (an http page, the cached page with a query, INDEX with a fragment) load.
        // The odd ones (a missing cache page, a missing asset, an ftp URL) leave the last URL in
        // place. The waiting dialog stays hidden in every case.
        for (int i = 0; i < p.length; i++) {
            String last = url();
            a.dispatch("{'actionName':'startLoading','path':'" + p[i] + "'}");
            assertEquals(p[i], i % 2 == 0 ? p[i] : last, url());
            assertFalse(p[i], wait.isShowing());
        }
    }

    @Test
    public void linksKeysAndFocus() throws Exception {
        WebViewClient client = shadowOf(web).getWebViewClient();
        // A URL-encoded "DGC:" link is decoded and dispatched as an action. The next call shows a
        // lower-case scheme with raw JSON works too.
        client.shouldOverrideUrlLoading(web, "DGC:%7B%22actionName%22:%22changeTitle%22,%22title%22:%22A%20B%22%7D");
        assertEquals("A B", a.getTitle());
        client.shouldOverrideUrlLoading(web, "dgc:{'actionName':'changeTitle','title':'C'}"); // as a WebView gives it
        assertEquals("C", a.getTitle());
        client.shouldOverrideUrlLoading(web, INDEX + "#top"); // a page of its own stays in the view
        assertEquals(INDEX + "#top", url());
        assertNull(shadowOf(a).getNextStartedActivity());

        // A foreign http link leaves the view and opens an ACTION_VIEW intent.
        client.shouldOverrideUrlLoading(web, "http://x.test/page");
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("http://x.test/page", i.getDataString());
        // With checkActivities on, starting an activity that nothing resolves throws. The call
        // passing shows the missing browser is handled.
        shadowOf(a.getApplication()).checkActivities(true); // no browser to open it
        client.shouldOverrideUrlLoading(web, "http://x.test/page");
        shadowOf(a.getApplication()).checkActivities(false);

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        network(ConnectivityManager.TYPE_WIFI);
        // On Wi-Fi an APK link opens at once. On mobile data an alert asks first, and the positive
        // button opens it.
        client.shouldOverrideUrlLoading(web, "http://x.test/g.apk");
        assertEquals("http://x.test/g.apk", shadowOf(a).getNextStartedActivity().getDataString());
        network(ConnectivityManager.TYPE_MOBILE);
        client.shouldOverrideUrlLoading(web, "http://x.test/h.apk");
        assertNull(shadowOf(a).getNextStartedActivity());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(a.getMainLooper()).idle();
        assertEquals("http://x.test/h.apk", shadowOf(a).getNextStartedActivity().getDataString());

        // tel links open the dialer. mailto links open a chooser whose wrapped intent carries the
        // address in EXTRA_EMAIL.
        client.shouldOverrideUrlLoading(web, "tel:10086");
        i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, i.getAction());
        assertEquals("tel:10086", i.getDataString());
        client.shouldOverrideUrlLoading(web, "mailto:a@x.test");
        i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, i.getAction());
        Intent mail = i.getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[] { "a@x.test" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

        // Back is consumed and passed to the page's goBack() rather than finishing the activity.
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals("javascript:goBack()", url());
        assertFalse(a.isFinishing());

        Sdk.told.clear();
        // Losing and regaining window focus reports "disappear" then "appear", in that order.
        a.onWindowFocusChanged(false);
        a.onWindowFocusChanged(true);
        assertEquals(Arrays.asList("disappear", "appear"), Sdk.told);
    }

    @Test
    public void aFullFileEntranceLoadsAsGiven() throws Exception {
        WebView w = page(Robolectric.buildActivity(FileEntrance.class).setup().get());
        assertEquals(INDEX + "?from=game", shadowOf(w).getLastLoadedUrl());
    }

    @Test
    public void webFilesStayInTheAppsOwnStorage() throws Exception {
        // Even with external storage mounted and write permission granted, the web cache must stay
        // under the app's own files directory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Sdk.start();
        assertTrue(WebViewCache.getRootPath().startsWith(a.getFilesDir().getPath() + "/"));
    }

    void network(int type) {
        ConnectivityManager cm = a.getSystemService(ConnectivityManager.class);
        // Makes the given network type the active, connected network, as the APK link checks read
        // it.
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
                NetworkInfo.State.CONNECTED);
        shadowOf(cm).setActiveNetworkInfo(info);
    }
}

/*
 * Checks the resource update against the stub server. ResourceApi.ahead(n) places the server n
 * versions past the SDK before Sdk.start runs. The tests then wait until the update ends and
 * inspect the pages stored under the cache root, the stored resource version, the progress dialog,
 * the broadcasts and the server's request log. ResourceApi keeps its state in statics, so the
 * @After method sets it back after each test.
 */
package com.talvetro.update;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;

import com.talvetro.Sdk;
import com.talvetro.gamecenter.config.Configuration;
import com.talvetro.gamecenter.resource.Version;
import com.talvetro.gamecenter.ui.WebViewCache;
import com.talvetro.gamecenter.utils.Utils;
import com.talvetro.gc.DGCInternal;
import com.talvetro.stub.ResourceApi;
import com.talvetro.tools.download.DownloadFileAsync;

import java.io.File;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    @After
    public void behind() {
        // Without this reset, a later test would start with the server still ahead or still
        // sending bodies that are not zip files.
        ResourceApi.ahead(0);
        ResourceApi.notZip = false;
    }

    /** Starts the SDK with the server n versions ahead and waits for the update to end. */
    static DGCInternal start(int n) throws Exception {
        ResourceApi.ahead(n);
        // The log is cleared before starting, so the contains and count checks only see this run's
        // requests.
        Sdk.server().requests.clear();
        DGCInternal sdk = Sdk.start();
        Sdk.idleUntil(() -> sdk.updateResFinished() && sdk.getBasicConfigLong("key_update_version") > 0);
        return sdk;
    }

    static File page(String name) {
        return new File(WebViewCache.getRootPath(), "skynet/" + name);
    }

    @Test
    public void startUpdatesThroughEachVersion() throws Exception {
        start(2);
        assertEquals("2", WebViewCache.getResVersion());
        // The page from 1.0.1 still exists while index.html shows 1.0.2, so the two packages were
        // installed one after the other.
        assertTrue(page("1.0.1.html").exists());
        assertTrue(Utils.readSimplelyFile(page("index.html")).contains("1.0.2"));
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d instanceof ProgressDialog);
        assertTrue(shadowOf(d).getTitle().toString().contains("1.0.2"));
        // The progress dialog named the last version and was closed by the end of the update.
        assertFalse(d.isShowing());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> WebViewCache.ACTION_RES_READY.equals(i.getAction())));
    }

    @Test
    public void atTheLatestNothingIsDownloaded() throws Exception {
        start(0);
        assertNull(WebViewCache.getResVersion());
        assertTrue(Sdk.server.requests.contains("version/checkresource"));
        // The copy takes a snapshot through the synchronized list's own toArray, because streaming
        // the synchronized list directly holds no lock.
        assertFalse(new ArrayList<String>(Sdk.server.requests).stream().anyMatch(p -> p.startsWith("res/")));
    }

    /** A failed install ends the update there, without going on to the next version. */
    @Test
    public void aBodyThatIsNotAZipStoresNoVersion() throws Exception {
        ResourceApi.notZip = true;
        ResourceApi.ahead(2);
        Sdk.server().requests.clear();
        DGCInternal sdk = Sdk.start();
        Sdk.settle();
        assertTrue(sdk.updateResFinished());
        assertTrue(Sdk.server.requests.contains("res/skynet-1.0.1.zip"));
        // Restarts the download from the stored version. Waiting for a second request of 1.0.1
        // shows the same version is fetched again, because no version was stored.
        new DownloadFileAsync().execute(sdk.getTotalVersion());
        Sdk.idleUntil(() -> Sdk.count("res/skynet-1.0.1.zip") == 2);
        Sdk.settle();
        assertEquals(0, Sdk.count("res/skynet-1.0.2.zip"));
        assertNull(WebViewCache.getResVersion());
    }

    @Test
    public void versionCheckIsParsedOrFails() throws Exception {
        start(0);
        ResourceApi.ahead(2);
        // got[0] receives the parsed Version and got[1] receives the failure reason.
        Object[] got = new Object[2];
        Version.VersionCallback cb = new Version.VersionCallback() {
            public void onSuccess(Version v) { got[0] = v; }
            public void onFail(String why) { got[1] = why; }
        };
        Version.getVersion("1.0.1", cb);
        Sdk.idleUntil(() -> got[0] != null);
        Version v = (Version) got[0];
        assertEquals("1.0.2", v.next_version);
        assertEquals(Sdk.server.baseUrl() + "res/skynet-1.0.2.zip", v.url);
        assertFalse(v.is_latest);
        // Nothing listens on port 1 of loopback, so the request fails and onFail is called.
        Configuration.DGC_SERVER_URL = "http://127.0.0.1:1/";
        Version.getVersion("1.0.1", cb);
        Sdk.idleUntil(() -> got[1] != null);
    }

    @Test
    public void downloadFileAsyncStoresEachVersion() throws Exception {
        DGCInternal sdk = start(0);
        ResourceApi.ahead(2);
        new DownloadFileAsync().execute(sdk.getTotalVersion());
        // The wait ends only when both versions have been installed in turn.
        Sdk.idleUntil(() -> "1.0.2".equals(sdk.getTotalVersion()));
        assertTrue(page("1.0.1.html").exists());
    }
}

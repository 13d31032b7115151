/*
 * Tests the ad download flow: the ad dialog shown at login, DownloadThread writing the APK into
 * AdSupport.AD_PATH, resuming a partial file, cancelling through a tap on the notification, the
 * stub's chunked mode, and failure for lack of space. setUp registers a fixed random payload with
 * the stub server as ad "7", mounts external storage with room for it and deletes any leftover
 * file. shown() looks up a download's notification by its URL's hash code. tearDown resets the
 * stub's static switches so they do not leak into other tests.
 */
package com.talvetro.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.talvetro.Sdk;
import com.talvetro.gamecenter.ad.AdSupport;
import com.talvetro.gc.DGCInternal;
import com.talvetro.stub.AdApi;
import com.talvetro.tools.download.DownloadThread;
import java.io.File;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.CountDownLatch;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class AdTest {
    Application app = RuntimeEnvironment.getApplication();
    /**
     * 300000-byte payload. The seeded Random in setUp gives the same bytes on every run.
     */
    byte[] apk = new byte[300000];
    File file = new File(AdSupport.AD_PATH, "7.apk");
    String url;

    @Before
    public void setUp() throws Exception {
        new Random(7).nextBytes(apk);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // 1000 blocks of Robolectric's 4096-byte block size give about 4 MB, well above the 300000
        // bytes needed.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
        url = AdApi.addAd(Sdk.server(), "7", "Fish", apk);
        file.getParentFile().mkdirs();
        file.delete();
    }

    @After
    public void tearDown() {
        // Clears the served ads, the response latch and chunked mode, all of which later tests
        // would otherwise inherit.
        Sdk.server.ads = null;
        AdApi.hold = null;
        AdApi.chunked = false;
    }

    Notification shown(String u) {
        // The notification id is url.hashCode(), so each download URL has its own notification.
        return shadowOf((NotificationManager) app.getSystemService("notification")).getNotification(u.hashCode());
    }

    @Test
    public void loginShowsAdWhoseButtonDownloadsTheApk() throws Exception {
        Sdk.start();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Fish", shadowOf(d).getTitle());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("正在下载Fish...", ShadowToast.getTextOfLatestToast());
        // The notification's flags become exactly FLAG_AUTO_CANCEL only once the download has
        // finished.
        Sdk.idleUntil(() -> shown(url) != null && shown(url).flags == Notification.FLAG_AUTO_CANCEL);
        assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
        // Tapping the finished notification opens the downloaded file.
        assertEquals(Uri.fromFile(file), shadowOf(shown(url).contentIntent).getSavedIntent().getData());
    }

    @Test
    public void loginWithoutAdWelcomes() throws Exception {
        Sdk.server().ads = null;
        Sdk.start();
        assertNull(ShadowDialog.getLatestDialog());
        String nickname = DGCInternal.getInstance().getCurrentPlayer().nickname;
        assertTrue(ShadowToast.showedToast(nickname + " 欢迎加入乐逗游戏!"));
    }

    @Test
    public void partialFileResumesWithNotifications() throws Exception {
        // The first 10000 bytes are already on disk, so the download must ask only for the rest,
        // as the Range header checked below shows.
        Files.write(file.toPath(), Arrays.copyOf(apk, 10000));
        AdApi.ranges.clear();
        new DownloadThread(app, url, "Fish", apk.length).run();
        assertEquals(Arrays.asList("bytes=10000-"), AdApi.ranges);
        assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
        List<String> texts = new ArrayList<>();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Runs queued tasks one at a time, recording the notification text after each, so the
        // first and last texts can be checked in order.
        while (!looper.isIdle()) {
            looper.runOneTask();
            texts.add(shown(url).extras.getString(Notification.EXTRA_TEXT));
        }
        assertEquals("开始下载", texts.get(0));
        assertEquals("下载完成，点击安装", texts.get(texts.size() - 1));
        assertEquals(Notification.FLAG_AUTO_CANCEL, shown(url).flags);
    }

    /** A tap on a running download's notification cancels that download, for each of two ads. */
    @Test
    public void tappingTheProgressNotificationCancelsItsDownload() throws Exception {
        // A second ad "8" is added so cancellation is checked on two separate URLs. Each file is
        // named after the URL's last path segment.
        for (String u : new String[] { url, AdApi.addAd(Sdk.server, "8", "Bird", apk) }) {
            File apkFile = new File(AdSupport.AD_PATH, u.substring(u.lastIndexOf('/') + 1));
            apkFile.delete();
            // The latch holds the stub's response, so the download is still running when its
            // notification is tapped.
            AdApi.hold = new CountDownLatch(1);
            DownloadThread t = new DownloadThread(app, u, "Ad", apk.length);
            t.start();
            Sdk.idleUntil(() -> shown(u) != null);
            shown(u).contentIntent.send();
            ShadowLooper.idleMainLooper();
            AdApi.hold.countDown();
            // Waits at most 10 s for the thread to stop once the response is released.
            t.join(10000);
            ShadowLooper.idleMainLooper();
            assertNull(shown(u));
            // After cancellation the notification is removed and the file is left short of the
            // full payload.
            assertTrue(apkFile.length() < apk.length);
        }
    }

    @Test
    public void chunkedApkIsOfferedForInstall() throws Exception {
        // The stub switches to chunked responses. The file must still match the payload and be
        // offered for install.
        AdApi.chunked = true;
        new DownloadThread(app, url, "Fish", apk.length).run();
        ShadowLooper.idleMainLooper();
        assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
        assertEquals(Notification.FLAG_AUTO_CANCEL, shown(url).flags);
    }

    @Test
    public void tooLittleSpaceFails() throws Exception {
        // 10 blocks of 4096 bytes give 40960 bytes, below the 300000 needed, so the download must
        // fail before writing.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 10, 10, 10);
        String[] failed = { null };
        new DownloadThread(app, url, "Fish", apk.length) {
            // Captures the failure reason passed to onFail.
            protected void onFail(String reason) {
                failed[0] = reason;
            }
        }.run();
        ShadowLooper.idleMainLooper();
        assertEquals("没有足够的空间", failed[0]);
        assertEquals(0, file.length());
        assertNull(shown(url));
    }
}

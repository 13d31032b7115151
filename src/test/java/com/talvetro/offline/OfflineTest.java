/*
 * Checks the SDK's offline store and its upkeep against the local server. It covers scores and
 * achievements saved in OffLineDB: how they are ordered, encrypted and later posted under the
 * server's ids. It also covers the weekly fetch of the offline config, the leaderboard and
 * achievement sync, and how config downloads end on broken or silent connections. start waits
 * until the login has fetched the config and mapped both id lists, so every test begins from that
 * state.
 */
package com.talvetro.offline;

import static com.talvetro.Sdk.count;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.database.Cursor;

import com.talvetro.Sdk;
import com.talvetro.gamecenter.config.Configuration;
import com.talvetro.gamecenter.resource.HighScore;
import com.talvetro.gamecenter.resource.PlayerAchievement;
import com.talvetro.gamecenter.utils.DesUtils;
import com.talvetro.gc.ApiCallQueue;
import com.talvetro.gc.DGCInternal;
import com.talvetro.gc.DevSettingsSynchronizer;
import com.talvetro.gc.LoginMode;
import com.talvetro.gc.offline.OffLineDB;
import com.talvetro.gc.offline.Offline;
import com.talvetro.stub.ScoreApi;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OfflineTest {

    /**
     * Basic-config key holding the time of the last offline config fetch; it reads -1 until a
     * fetch stores one.
     */
    private static final String KEY = "key_post_config";
    private DGCInternal sdk;

    /** Starts the SDK and waits for the login's sync and offline config fetch. */
    private void start() throws Exception {
        // ScoreApi's lists are static and outlive a test, so they are emptied before each start.
        ScoreApi.scores.clear();
        ScoreApi.percentages.clear();
        sdk = Sdk.start();
        final LoginMode lm = sdk.getLoginMode();
        Sdk.idleUntil(() -> sdk.getBasicConfigLong(KEY) != -1 && "lb-101".equals(lm.parseLeaderboardIdentifier("level_score"))
                && "ac-201".equals(lm.parseAchievementIdentifier("first_win")));
    }

    /** A second login; returns once its requests have reached the server. */
    private void login() throws Exception {
        // Counted before the login, so the wait ends only once this login's own post arrives and
        // the pool is idle.
        final int posts = count("player/property");
        sdk.getLoginMode().backgroundLogin();
        Sdk.waitLogin();
        final ThreadPoolExecutor pool = sdk.getPoolExecutor();
        Sdk.idleUntil(() -> count("player/property") > posts && pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
    }

    private static List<String> rows(List<PlayerAchievement> list) {
        List<String> out = new ArrayList<String>();
        for (PlayerAchievement pa : list) {
            // For example, a collector row at 50 gives collector=50.0.
            out.add(pa.achievement.identifier + "=" + pa.percentage);
        }
        return out;
    }

    @Test
    public void scoresComeUnpostedHighestFirst() throws Exception {
        start();
        for (int i = 1; i <= 26; i++) {
            // Saves 26 scores for one board, to see the list capped at 25 with 26 on top.
            OffLineDB.saveHighScore("u1", "ann", "level_score", i);
        }
        OffLineDB.saveHighScore("u1", null, "total_coins", 90);
        OffLineDB.saveHighScore("u2", "bob", "level_score", 99);
        List<HighScore> mine = OffLineDB.getHighScores("u1", false, "level_score");
        assertEquals(25, mine.size());
        assertEquals(26f, mine.get(0).score, 0);
        assertEquals("ann", mine.get(0).player.nickname);
        // The map holds one unposted score per call; total_coins comes first, and level_score's 26
        // appears only once total_coins is marked posted.
        assertEquals(Collections.singletonMap("total_coins", 90f), OffLineDB.getTopUnPostHighScore("u1"));
        OffLineDB.highScoresIsPost("u1", "total_coins");
        assertEquals(Collections.singletonMap("level_score", 26f), OffLineDB.getTopUnPostHighScore("u1"));
        assertEquals(90f, OffLineDB.getHighScores("u1", true, null).get(0).score, 0);
    }

    /** Config [a,b,c] with a row for b gives [b,a,c]. */
    @Test
    public void achievementsPutStoredRowsFirst() throws Exception {
        start();
        OffLineDB.saveAchievement("u1", "collector", 50f);
        List<String> merged = asList("collector=50.0", "first_win=0.0", "marathon=0.0");
        assertEquals(merged, rows(OffLineDB.getAchievements("u1", false)));
        OffLineDB.achievementIsPost("u1", "collector");
        // Once posted, collector drops back to its config place with 0.0 in this view, while the
        // call with true still lists the row at 50.0.
        assertEquals(asList("first_win=0.0", "collector=0.0", "marathon=0.0"), rows(OffLineDB.getAchievements("u1", false)));
        assertEquals(merged, rows(OffLineDB.getAchievements("u1", true)));
        assertEquals("total_coins", OffLineDB.getLeaderboards().get(1).identifier);
        assertEquals(sdk.getCurrentPlayer().id, OffLineDB.getLastLoginUser());
        OffLineDB.storeHelper.getWritableDatabase().execSQL("delete from last_login");
        // With the last_login table empty, the user falls back to default.
        assertEquals("default", OffLineDB.getLastLoginUser());
    }

    @Test
    public void rowsAreFoundByTheirCiphertext() throws Exception {
        start();
        OffLineDB.saveAchievement("u1", "marathon", 20f);
        // The second save for the same user and id replaces the first, so one row with 70 remains.
        OffLineDB.saveAchievement("u1", "marathon", 70f);
        DesUtils des = DesUtils.getInstance();
        Cursor c = OffLineDB.storeHelper.getReadableDatabase().rawQuery("select * from achievement", null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        // Equal plaintext gives equal ciphertext here, which is what lets rows be matched by
        // encrypted user and id.
        assertEquals(asList(des.encrypt("u1"), des.encrypt("marathon"), "70.0"),
                asList(c.getString(0), c.getString(1), des.decrypt(c.getString(2))));
        c.close();
    }

    @Test
    public void unpostedOnesReachTheServerUnderServerIds() throws Exception {
        start();
        String me = sdk.getCurrentPlayer().id;
        OffLineDB.saveHighScore(me, "n", "level_score", 10);
        OffLineDB.saveHighScore(me, "n", "total_coins", 20);
        OffLineDB.saveAchievement(me, "first_win", 0f);
        OffLineDB.saveAchievement(me, "collector", 50f);
        OffLineDB.saveAchievement(me, "marathon", 100f);
        OffLineDB.clearUnpostHighScores();
        OffLineDB.clearUnpostAchivements();
        Sdk.idleUntil(() -> ScoreApi.scores.size() + ScoreApi.percentages.size() == 3);
        // In the server's ids, total_coins is lb-102 and marathon is ac-203; of the five saved
        // rows, only these three reach ScoreApi.
        assertEquals(asList("lb-102=20.0"), ScoreApi.scores);
        assertEquals(asList("ac-202=50.0", "ac-203=100.0"), ScoreApi.percentages);
    }

    @Test
    public void configIsFetchedOnceAWeek() throws Exception {
        start();
        assertEquals(ScoreApi.configTime, OffLineDB.getLastestDate());
        long stored = sdk.getBasicConfigLong(KEY);
        int fetches = count("offline/config");
        login();
        // A login within the week leaves both the fetch count and the stored time untouched.
        assertEquals(fetches, count("offline/config"));
        assertEquals(stored, sdk.getBasicConfigLong(KEY));
    }

    @Test
    public void configOlderThanAWeekIsFetchedAgain() throws Exception {
        start();
        // 604800000 ms is seven days; one more minute makes the stored time certainly stale.
        final long old = System.currentTimeMillis() - 604800000L - 60000;
        sdk.basicConfig(KEY, old);
        int fetches = count("offline/config");
        login();
        assertEquals(fetches + 1, count("offline/config"));
        // The refetch stores a new time well past the stale one.
        Sdk.idleUntil(() -> sdk.getBasicConfigLong(KEY) > old + 60000);
    }

    /** The queued calls run once both lists are synced. */
    @Test
    public void syncOutcomeRunsQueuedCalls() throws Exception {
        final List<String> ran = new ArrayList<String>();
        for (final String name : asList("reportScore", "updateAchievement", "fetchFriendsLeaderboard", "fetchGlobalLeaderboard")) {
            // Queued before start; each call reads both mappings when it runs, so the expected
            // strings show they ran after both syncs, in queue order.
            ApiCallQueue.getDefault().queue(name, () -> ran.add(name + DevSettingsSynchronizer.getInstance()
                    .parseLeaderboardIdentifier("total_coins") + DevSettingsSynchronizer.getInstance().parseAchievementIdentifier("marathon")));
        }
        start();
        assertEquals(asList("reportScorelb-102ac-203", "updateAchievementlb-102ac-203",
                "fetchFriendsLeaderboardlb-102ac-203", "fetchGlobalLeaderboardlb-102ac-203"), ran);
    }

    @Test
    public void failedSyncsEndTheRoundOnceAsCompleted() throws Exception {
        start();
        final List<String> heard = new ArrayList<String>();
        DevSettingsSynchronizer s = DevSettingsSynchronizer.getInstance();
        s.prepareDelegate(new DevSettingsSynchronizer.SyncDelegate() {
            public void onSyncFailed(String msg, int code) { heard.add("failed" + code); }
            public void onSyncCompleted() { heard.add("completed"); }
            public void onSyncSucceeded() { heard.add("succeeded"); }
        });
        // Requests to this loopback address fail, so both syncs report failure; Sdk.server sets
        // the URL again for the next test.
        Configuration.DGC_SERVER_URL = "http://127.0.0.1:1/";
        s.syncAchievements();
        s.syncLeaderboards();
        Sdk.idleUntil(() -> heard.size() == 3);
        // Completed must come once, after both failures, whatever their order.
        assertEquals("completed", heard.get(2));
        assertTrue(heard.containsAll(asList("failed110", "failed111")));
    }

    /** A link served once on loopback: head, then the line stays silent (stall) or is closed. */
    private static String serve(String head, boolean stall) throws Exception {
        // Port 0 takes any free port; a backlog of 1 suffices for the single connection.
        ServerSocket ss = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Thread t = new Thread(() -> {
            try (ServerSocket s0 = ss; Socket s = ss.accept()) {
                s.getOutputStream().write(head.getBytes("utf-8"));
                if (!stall) {
                    // Closing the output ends the stream, so the client sees the body stop
                    // mid-chunk.
                    s.shutdownOutput();
                }
                Thread.sleep(stall ? 20000 : 2000);
            } catch (Exception e) {
            }
        });
        // Daemon, so a thread still sleeping cannot keep the test JVM alive.
        t.setDaemon(true);
        t.start();
        return "http://127.0.0.1:" + ss.getLocalPort() + "/offline/file";
    }

    @Test
    public void brokenDownloadsFailAndKeepTheOldConfig() throws Exception {
        start();
        try {
            // The chunk header promises five bytes and they arrive, but the stream then ends with
            // no terminating chunk, so the download must fail.
            Offline.downConfigs(serve("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n5\r\n{\"gam\r\n", false));
            fail();
        } catch (RuntimeException e) {
        }
        // The failed download must leave the config date from the login's fetch in place.
        assertEquals(ScoreApi.configTime, OffLineDB.getLastestDate());
        String stalled = serve("", true);
        Thread t = new Thread(() -> Offline.downConfigs(stalled));
        t.start();
        // The server stays silent for 20 s, so ending within 15 s shows downConfigs gives up on
        // its own.
        t.join(15000);
        assertFalse(t.isAlive());
    }
}

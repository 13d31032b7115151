/*
 * Runs ExampleGame end to end under Robolectric against a GameCenterServer on loopback. It
 * registers the game's key and secret with the server and points all three Configuration URLs at
 * it. It then builds the activity, whose onCreate starts the SDK, and pumps the main looper until
 * login ends or ten seconds pass. A missing player fails the run; otherwise it opens the
 * dashboard. The server is stopped in finally.
 */
package com.talvetro.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.talvetro.gamecenter.config.Configuration;
import com.talvetro.gamecenter.resource.Player;
import com.talvetro.gamecenter.ui.DashboardActivity;
import com.talvetro.gc.DGCInternal;
import com.talvetro.stub.GameCenterServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs ExampleGame under Robolectric against the game-center server stand-in on loopback:
 * mvn -q test -Dtest=ExampleRun -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void run() throws Exception {
        GameCenterServer server = new GameCenterServer().start();
        try {
            // Registered before the activity is built, because onCreate hands these same two
            // constants to DGCInternal.initialize.
            server.consumers.put(ExampleGame.CONSUMER_KEY, ExampleGame.CONSUMER_SECRET);
            // These are static fields, so they must be set before initialize runs for its requests
            // to reach the loopback server.
            Configuration.DGC_SERVER_URL = server.baseUrl();
            Configuration.DGC_SERVER_URL_HTTPS = server.baseUrl();
            Configuration.DGC_SERVICE_URL = server.baseUrl();

            ExampleGame game = Robolectric.buildActivity(ExampleGame.class).setup().get();
            // Ten-second deadline (10000 ms). Each pass idles the main looper so posted callbacks
            // run, then sleeps 10 ms so background work can move on.
            long end = System.currentTimeMillis() + 10000;
            while (DGCInternal.getInstance().isLoginInProgress() && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            Player player = DGCInternal.getInstance().getCurrentPlayer();
            // Null here means the login failed or the deadline passed first.
            if (player == null) {
                throw new AssertionError("example: the login failed");
            }
            System.out.println("example: player " + player.id + ", nickname " + player.nickname);

            game.openDashboard();
            // Robolectric records the started Intent instead of launching it, so the dashboard is
            // built by hand from that Intent.
            Intent intent = shadowOf(game).getNextStartedActivity();
            // Shown and focused as on a device, which tells the game's delegate that it appeared.
            DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class, intent).setup()
                    .windowFocusChanged(true).get();
            // Runs what the dashboard posted to the main looper during setup.
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("example: dashboard open, finishing: " + dashboard.isFinishing());
        } finally {
            // In finally so the server stops even when the player check throws.
            server.stop();
        }
    }
}

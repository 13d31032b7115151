package com.talvetro.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.talvetro.gamecenter.DGCDelegate;
import com.talvetro.gamecenter.resource.Player;
import com.talvetro.gamecenter.ui.DashboardActivity;
import com.talvetro.gc.DGCInternal;

/**
 * An example game: it starts the SDK when created and opens the dashboard on demand. Its
 * delegate prints what the SDK tells it.
 */
public class ExampleGame extends Activity {

    public static final String CONSUMER_KEY = "example-key";
    public static final String CONSUMER_SECRET = "example-secret";

    private final DGCDelegate mDelegate = new DGCDelegate() {
        public void onUserLoggedIn(Player player) {
            System.out.println("game: logged in as " + player.id + " (" + player.nickname + ")");
        }

        public void onUserLoggedIn() {
            System.out.println("game: login finished");
        }

        public void onDashboardAppear() {
            System.out.println("game: dashboard appeared");
        }

        public void onDashboardDisappear() {
            System.out.println("game: dashboard disappeared");
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DGCInternal.getInstance().initialize(this, CONSUMER_KEY, CONSUMER_SECRET, mDelegate);
    }

    /** Opens the game center's web dashboard. */
    public void openDashboard() {
        startActivity(new Intent(this, DashboardActivity.class));
    }
}

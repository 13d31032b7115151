package com.talvetro.gamecenter;

import com.talvetro.gamecenter.resource.Player;

/**
 * The game's listener, handed in with DGCInternal.initialize.
 */
public interface DGCDelegate {

    public void onDashboardAppear();

    public void onDashboardDisappear();

    public void onUserLoggedIn(Player player);

    public void onUserLoggedIn();
}

/*
 * Drives the SDK's login flows end to end against the local GameCenterServer under Robolectric.
 * Each test starts a fresh SDK through Sdk and shapes the server through LoginApi with accounts,
 * SNS bindings, expired tokens or an outage. It then checks the current player, broadcasts,
 * toasts, the stored token and how often each server path was hit. The helpers read the last
 * broadcast of an action and the token row in SQLite.
 */
package com.talvetro.login;

import static org.junit.Assert.*;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;

import com.talvetro.Sdk;
import com.talvetro.analysis.SkyNetAgent;
import com.talvetro.gamecenter.resource.Account;
import com.talvetro.gamecenter.service.DGCService;
import com.talvetro.gc.DGCInternal;
import com.talvetro.gc.LoginMode;
import com.talvetro.gc.SQLiteHelper;
import com.talvetro.gc.request.DataRequest;
import com.talvetro.stub.LoginApi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    LoginApi api;
    LoginMode login;

    /**
     * Must run again after every Sdk.start, since reset drops the old singleton and login would
     * otherwise belong to the dropped instance.
     */
    DGCInternal start() throws Exception {
        DGCInternal dgc = Sdk.start();
        api = LoginApi.of(Sdk.server);
        login = dgc.getLoginMode();
        return dgc;
    }

    static Intent last(String action) {
        Intent found = null;
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            // Keeps overwriting, so the newest matching intent wins; with none it returns null,
            // and loginSuc would then throw.
            found = action.equals(i.getAction()) ? i : found;
        }
        return found;
    }

    /**
     * Reads the loginSuc extra of the last switch-account-finished broadcast, defaulting to false
     * when the extra is absent.
     */
    static boolean loginSuc() {
        return last(LoginMode.ACTION_SWITCH_ACCOUNT_FINISHED).getBooleanExtra("loginSuc", false);
    }

    static String player() {
        return DGCInternal.getInstance().getCurrentPlayer().id;
    }

    static String storedToken(DGCInternal dgc) {
        Cursor c = SQLiteHelper.getDb(Sdk.activity).rawQuery("SELECT access_token FROM tokens", null);
        assertTrue(c.moveToNext());
        String token = c.getString(0);
        c.close();
        // The column holds ciphertext, so it must differ from the live token, and decrypting it
        // must give the token back.
        assertNotEquals(dgc.getAccessToken(), token);
        return dgc.getCryptUtils().decrypt(token);
    }

    @Test
    public void firstStartMakesAccountSecondReusesToken() throws Exception {
        // Set before start so that the device facts the login posts carry this model.
        ShadowBuild.setModel("红米");
        DGCInternal dgc = start();
        String id = player();
        assertEquals(Arrays.asList("player:" + id, "loggedIn"), Sdk.told);
        assertTrue(loginSuc());
        assertNotNull(last(LoginMode.ACTION_LOGIN_SUCCESS));
        assertEquals(id, SkyNetAgent.userId);
        assertEquals(DGCService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()
                .getComponent().getClassName());
        assertEquals(dgc.getAccessToken(), storedToken(dgc));
        Sdk.settle();
        assertTrue(api.facts.containsKey(id));
        assertEquals("红米", api.facts.get(id).getString("model"));
        // The second start must reuse the stored token, so no further request_token exchange
        // happens and the same player returns.
        int exchanges = Sdk.count("oauth/request_token");
        start();
        assertEquals(id, player());
        assertEquals(exchanges, Sdk.count("oauth/request_token"));
    }

    @Test
    public void ledouLoginWrongThenRightPassword() throws Exception {
        DGCInternal dgc = start();
        String secret = dgc.getAccessTokenSecret();
        String alice = api.addAccount("alice", "pw");
        // A wrong password must fail without touching the existing token secret.
        login.ledouAccountLogin("alice", "bad");
        Sdk.waitLogin();
        assertFalse(loginSuc());
        assertTrue(ShadowToast.showedToast("用户名或者密码错误"));
        assertEquals(secret, dgc.getAccessTokenSecret());
        login.switchAccountWithLedouAccount("alice", "pw");
        Sdk.waitLogin();
        assertTrue(loginSuc());
        assertEquals(alice, player());
    }

    @Test
    public void snsLoginTakesAccountBoundOnThatSns() throws Exception {
        start();
        String sina = api.addAccount(null, null), renren = api.addAccount(null, null);
        // One SNS uid, 77, is bound on two SNS types to two different accounts, so the type alone
        // picks the player.
        api.bindSns(sina, LoginMode.LOGIN_TYPE_SINA, "77");
        api.bindSns(renren, LoginMode.LOGIN_TYPE_RENREN, "77");
        login.snsLogin(LoginMode.LOGIN_TYPE_SINA, "77");
        Sdk.waitLogin();
        assertEquals(sina, player());
        login.snsLogin(LoginMode.LOGIN_TYPE_RENREN, "77");
        Sdk.waitLogin();
        assertEquals(renren, player());
    }

    @Test
    public void useNewAccountMakesAnotherPlayer() throws Exception {
        DGCInternal dgc = start();
        String first = player();
        // With the server down, useNewAccount must keep the current player and its usable, stored
        // token; only the second try switches.
        api.down = true;
        login.useNewAccount();
        Sdk.waitLogin();
        api.down = false;
        assertEquals(first, player());
        assertTrue(dgc.isAccessTokenReady());
        assertEquals(dgc.getAccessToken(), storedToken(dgc));
        login.useNewAccount();
        Sdk.waitLogin();
        assertNotEquals(first, player());
        assertTrue(ShadowToast.showedToast("创建新帐号成功"));
    }

    @Test
    public void unauthorizedRequestAchievesAndSavesToken() throws Exception {
        DGCInternal dgc = start();
        String old = dgc.getAccessToken();
        api.expireTokens();
        String[] failed = { null };
        Account.verifyAccount(new Account.AccountCallback() {
            public void onFail(String msg) { failed[0] = msg; }
            public void onSuccess(Account a) { }
        });
        // Waits both for the verify failure and for a new access token, which the unauthorized
        // answer sets off.
        Sdk.idleUntil(() -> failed[0] != null && !old.equals(dgc.getAccessToken()));
        assertEquals(dgc.getAccessToken(), storedToken(dgc));
    }

    /** Waits, not running the main looper, until path was asked for and its answer posted. */
    static void answered(String path, int before) throws Exception {
        // Polls at most 1000 times at 10 ms without running the main looper, so answers stay
        // posted but unhandled; it returns silently on timeout.
        for (int i = 0; i < 1000 && (Sdk.count(path) <= before
                || DGCInternal.getInstance().getPoolExecutor().getActiveCount() > 0); i++) {
            Thread.sleep(10);
        }
    }

    @Test
    public void achievedTokenIsSavedWithNoPlayerOrFailureTold() throws Exception {
        // Starting with the server down means the login gets no token.
        api = LoginApi.of(Sdk.server());
        api.down = true;
        try {
            Sdk.start();
        } finally {
            api.down = false;
        }
        DGCInternal dgc = DGCInternal.getInstance();
        List<String> heard = new ArrayList<String>();
        LoginMode.AchieveAccessTokenCallback cb = new LoginMode.AchieveAccessTokenCallback() {
            public void onAchieveTokenSuccess(String token, String secret) { heard.add(token); }
            public void onRetrieveAccessTokenFail(String msg) { heard.add(msg); }
        };
        dgc.achieveAccessToken(cb);
        Sdk.idleUntil(() -> heard.size() == 1);
        assertEquals(heard.get(0), storedToken(dgc));
        int tokens = Sdk.count("oauth/request_token"), authorized = Sdk.count("oauth/authorize");
        // Steps the second exchange by hand: request_token's answer is handled by the idle,
        // authorize is then awaited, and the server goes down before the looper runs again, so the
        // next step fails.
        dgc.achieveAccessToken(cb);
        answered("oauth/request_token", tokens);
        shadowOf(getMainLooper()).idle();
        answered("oauth/authorize", authorized);
        api.down = true;
        try {
            Sdk.idleUntil(() -> heard.size() == 2);
        } finally {
            api.down = false;
        }
        assertEquals("服务器维护中", heard.get(1));
    }

    /** A blocking POST of player/property; what it hears is added to heard. */
    static void blockingPost(List<String> heard) {
        new DataRequest() {
            public String getPath() { return "player/property"; }
            public String getMethod() { return "POST"; }
            // A fresh map each call; the server stores the model under the current player.
            public HashMap<String, String> getData() { return new HashMap<String, String>(Collections.singletonMap("model", "红米")); }
            public void onSuccess(String body) { heard.add(body); }
            public void onFail(String error) { heard.add(error); }
        }.makeBlockRequest();
    }

    @Test
    public void blockingPostKeepsTextAndHearsOfUnauthorized() throws Exception {
        start();
        Sdk.settle();
        List<String> heard = new ArrayList<String>();
        blockingPost(heard);
        assertEquals("红米", api.facts.get(player()).getString("model"));
        api.expireTokens();
        blockingPost(heard);
        // A success body reaches onSuccess as plain text; the unauthorized answer reaches onFail
        // as the server's error message.
        assertEquals(Arrays.asList("true", "access token 无效"), heard);
    }

    @Test
    public void serverDownStopsRequestTokenAfterTwoRetries() throws Exception {
        api = LoginApi.of(Sdk.server());
        int before = Sdk.count("oauth/request_token");
        api.down = true;
        try {
            Sdk.start();
        } finally {
            api.down = false;
        }
        // One request plus two retries gives three more request_token hits, followed by the toast
        // with code 1001.
        assertEquals(before + 3, Sdk.count("oauth/request_token"));
        assertFalse(loginSuc());
        assertTrue(ShadowToast.showedToast("无法连接到乐逗服务器，请检查网络(1001)"));
    }

    @Test
    public void verifyRetriesStopAfterTwo() throws Exception {
        start();
        Sdk.settle();
        // Settle first so that the initial login's requests are counted before the tokens expire.
        api.expireTokens();
        int before = Sdk.count("account/verify");
        start();
        // The stored token is reused but rejected, so account/verify is asked once and retried
        // twice.
        assertEquals(before + 3, Sdk.count("account/verify"));
        assertFalse(loginSuc());
        assertTrue(ShadowToast.showedToast("无法获取当前用户信息"));
    }
}

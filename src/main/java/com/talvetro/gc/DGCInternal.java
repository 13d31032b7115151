/*
 * Holds the SDK's process-wide state in one lazily created instance: the app context and current
 * Activity, the consumer key and secret, the crypt helper, a worker pool, the login flags and
 * tokens, and the current player, game and related resources. initialize() sets the context, crypt
 * helper and pool, so methods that use them throw NullPointerException until it has run.
 * Persistent state lives in two places: the tokens table through SQLiteHelper, and a private
 * SharedPreferences file for timestamps and the last user. Toasts are posted to the main looper,
 * so any thread can raise them.
 */
package com.talvetro.gc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.rallaro.utility;
import com.talvetro.gamecenter.DGCDelegate;
import com.talvetro.gamecenter.ad.AdSupport;
import com.talvetro.gamecenter.config.Configuration;
import com.talvetro.gamecenter.resource.Ads;
import com.talvetro.gamecenter.resource.Channel;
import com.talvetro.gamecenter.resource.Game;
import com.talvetro.gamecenter.resource.Player;
import com.talvetro.gamecenter.resource.Renren;
import com.talvetro.gamecenter.resource.Security;
import com.talvetro.gamecenter.resource.Sina;
import com.talvetro.gamecenter.service.DGCService;
import com.talvetro.gamecenter.ui.WebViewCache;
import com.talvetro.gamecenter.utils.ContextUtil;
import com.talvetro.gamecenter.utils.CryptUtils;
import com.talvetro.gamecenter.utils.LogUtil;
import com.talvetro.gc.offline.OffLineDB;
import com.talvetro.gc.request.DataRequest;
import com.talvetro.tools.download.UpdateVersion;

import java.io.InputStream;
import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The SDK's singleton and its start: a game calls initialize() once from its Activity.
 */
public class DGCInternal {

    private static final String TAG = "DGCInternal";
    /**
     * Preference key whose long value initialize() reads as the time in milliseconds of the last
     * resource update; -1 (unset) always starts a check.
     */
    private static final String KEY_UPDATE_VERSION = "key_update_version";
    /**
     * Package-visible keys written together by updateServiceLastUser; the last-play value is a
     * System.currentTimeMillis() time.
     */
    static final String KEY_SERVICE_LAST_USER = "service_last_user";
    static final String KEY_SERVICE_LAST_PLAY = "service_last_play";

    /**
     * Created on the first getInstance() and never replaced, so every caller shares the same
     * state.
     */
    private static DGCInternal sInstance;

    /**
     * Application context, not the Activity, for long-lived uses such as the database, preferences
     * and broadcasts.
     */
    private Context mApplicationContext;
    /**
     * Used for ads and bundle lookups; initialize() sets it and setCurrActivity replaces it.
     */
    private Activity mCurrActivity;
    private DGCDelegate mDelegate;
    private String mConsumerKey;
    private String mConsumerSecret;
    private CryptUtils mCryptUtils;
    private ThreadPoolExecutor mPoolExecutor;
    private UpdateVersion mUpdateVersion;
    /**
     * Bound to the main looper at construction, so Runnables posted to it run on the UI thread
     * whichever thread posts them.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    /**
     * Volatile so a write on one thread is seen by readers on other threads without a lock.
     */
    private volatile boolean mLoginInProgress;
    private volatile boolean mAccessTokenReady;
    private volatile boolean mAuthorized;
    private volatile String mAccessToken;
    private volatile String mAccessTokenSecret;

    private Player mCurrentPlayer;
    private Game mCurrentGame;
    private Security mCurrentSecurity;
    private Sina mCurPlayerSinaInfo;
    private Channel mCurrentChannel;
    private Renren mCurrentRenren;

    /**
     * Synchronized on the class, so two threads racing on the first call still create only one
     * instance.
     */
    public static synchronized DGCInternal getInstance() {
        if (sInstance == null) {
            sInstance = new DGCInternal();
        }
        return sInstance;
    }

    /**
     * Private so getInstance() is the only way to get the object.
     */
    private DGCInternal() {
    }

    /**
     * Starts the SDK: storage, resources (updated at most once a day), the background login and
     * the background service. Call it on the main thread.
     */
    public void initialize(Activity activity, String consumerKey, String consumerSecret, DGCDelegate delegate) {
        mApplicationContext = activity.getApplicationContext();
        mCurrActivity = activity;
        mConsumerKey = consumerKey;
        mConsumerSecret = consumerSecret;
        mDelegate = delegate;
        // getAccessTokenCursor matches encrypted text, so it finds only rows whose game_pkg was
        // encrypted the same way as this helper does it.
        mCryptUtils = new CryptUtils(consumerKey);
        // Three core threads, at most six; with an unbounded LinkedBlockingQueue the pool stays at
        // three, because ThreadPoolExecutor adds threads past the core only when the queue is
        // full.
        mPoolExecutor = new ThreadPoolExecutor(3, 6, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        Configuration.initDebugConfig();
        // Offline storage and the web-view cache are set up before the update check, whose version
        // string (getTotalVersion) reads WebViewCache's resource version.
        OffLineDB.createDB(mApplicationContext);
        WebViewCache.initialize(mApplicationContext);
        WebViewCache.start();
        long lastUpdate = getBasicConfigLong(KEY_UPDATE_VERSION);
        // Example: a stored time T starts the update once now reaches T plus CONFIG_CHECK_UPDATE,
        // and one millisecond earlier skips it.
        if (lastUpdate == -1 || System.currentTimeMillis() - lastUpdate >= Configuration.CONFIG_CHECK_UPDATE) {
            // When no check starts, mUpdateVersion stays null and updateResFinished() reports
            // true.
            mUpdateVersion = new UpdateVersion("UpdateVersion", activity);
            mUpdateVersion.start();
        }
        // Runs last, once every field above is set.
        getLoginMode().backgroundLogin();
        DGCService.checkAndStartService(mApplicationContext);
    }

    public Context getApplicationConext() {
        return mApplicationContext;
    }

    public void setCurrActivity(Activity activity) {
        mCurrActivity = activity;
    }

    public DGCDelegate getDelegate() {
        return mDelegate;
    }

    public ThreadPoolExecutor getPoolExecutor() {
        return mPoolExecutor;
    }

    public String getPackageName() {
        return mApplicationContext.getPackageName();
    }

    public String getSDKVersion() {
        return Configuration.DGC_SDK_VERSION;
    }

    /**
     * The resource version the update check sends: the base version until one is stored.
     */
    public String getTotalVersion() {
        // Example: SDK version S and stored resource version R give "S.R"; a null or empty
        // resource version gives BASE_RES_VERSION without the SDK prefix.
        String resVersion = WebViewCache.getResVersion();
        if (resVersion == null || resVersion.length() == 0) {
            return Configuration.BASE_RES_VERSION;
        }
        return getSDKVersion() + "." + resVersion;
    }

    public boolean updateResFinished() {
        // True when no update was started, or when the started one reports finished.
        return mUpdateVersion == null || mUpdateVersion.updateFinished();
    }

    public boolean isLoginInProgress() {
        return mLoginInProgress;
    }

    public void notifyLoginProcessStatus(boolean inProgress) {
        mLoginInProgress = inProgress;
    }

    public boolean isAccessTokenReady() {
        return mAccessTokenReady;
    }

    public void notifyAccessTokenReady(boolean ready) {
        mAccessTokenReady = ready;
    }

    public void notifyAuthorized(boolean authorized) {
        mAuthorized = authorized;
        // Only true broadcasts the login-success action through the application context; false
        // just clears the flag.
        if (authorized) {
            mApplicationContext.sendBroadcast(new Intent(LoginMode.ACTION_LOGIN_SUCCESS));
        }
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public void setAccessToken(String accessToken) {
        mAccessToken = accessToken;
    }

    public String getAccessTokenSecret() {
        return mAccessTokenSecret;
    }

    public void setAccessTokenSecret(String accessTokenSecret) {
        mAccessTokenSecret = accessTokenSecret;
    }

    /**
     * Empties the stored tokens; the token in memory stays.
     */
    public void clearAccessToken() {
        // Passes no where clause, so every row of tokens is deleted, whatever its game_pkg.
        SQLiteHelper.getDb(mApplicationContext).delete("tokens", null, null);
    }

    /**
     * Drops the token in memory; the player and flags stay until a new login sets them, and the
     * stored token row stays for a later restore.
     */
    public void logout() {
        mAccessToken = null;
        mAccessTokenSecret = null;
    }

    public Cursor getAccessTokenCursor() {
        // Selects all columns, so the cursor keeps the table order that restoreToken reads by
        // index. The caller owns the cursor and closes it.
        return SQLiteHelper.getDb(mApplicationContext).query("tokens", null, "game_pkg = ?",
                new String[] { mCryptUtils.encrypt(getPackageName()) }, null, null, null);
    }

    public CryptUtils getCryptUtils() {
        return mCryptUtils;
    }

    public String getConsumerKey() {
        return mConsumerKey;
    }

    public String getConsumerSecret() {
        return mConsumerSecret;
    }

    public Player getCurrentPlayer() {
        return mCurrentPlayer;
    }

    public void setCurrentPlayer(Player player) {
        mCurrentPlayer = player;
    }

    public void setCurrentGame(Game game) {
        mCurrentGame = game;
    }

    public void setCurrentSecurity(Security security) {
        mCurrentSecurity = security;
    }

    public void setCurPlayerSinaInfo(Sina sina) {
        mCurPlayerSinaInfo = sina;
    }

    public void setCurrentChannel(Channel channel) {
        mCurrentChannel = channel;
    }

    public void setCurrentRenren(Renren renren) {
        mCurrentRenren = renren;
    }

    /**
     * Records who played last and when, for DGCService's reminder.
     */
    public void updateServiceLastUser(String userId) {
        // Writes both values in one commit, which blocks until they are on disk.
        getBasicConfig().edit().putString(KEY_SERVICE_LAST_USER, userId)
                .putLong(KEY_SERVICE_LAST_PLAY, System.currentTimeMillis()).commit();
    }

    public void showAd(Ads ads) {
        // Shows on whichever Activity was stored last, from initialize() or setCurrActivity.
        AdSupport.showAd(mCurrActivity, ads);
    }

    private SharedPreferences getBasicConfig() {
        // MODE_PRIVATE file named by DGC_BASIC_CONFIG; Android returns the same instance for the
        // same name, so repeated calls share it.
        return mApplicationContext.getSharedPreferences(Configuration.DGC_BASIC_CONFIG, Context.MODE_PRIVATE);
    }

    /**
     * @return the stored value, or -1 when unset
     */
    public long getBasicConfigLong(String key) {
        return getBasicConfig().getLong(key, -1);
    }

    public void basicConfig(String key, long value) {
        // commit() is synchronous, so a following getBasicConfigLong sees the new value.
        getBasicConfig().edit().putLong(key, value).commit();
    }

    /**
     * Posts the device facts of the current player to the server.
     */
    public void postPlayerProperty() {
        // Values are gathered now, on the caller's thread, so the request sends the state at call
        // time; player_id is null when no player is set.
        final HashMap<String, String> data = new HashMap<String, String>();
        data.put("player_id", mCurrentPlayer == null ? null : mCurrentPlayer.id);
        data.put("model", Build.MODEL);
        data.put("os_version", Build.VERSION.RELEASE);
        data.put("sdk_version", getSDKVersion());
        data.put("bundle_id", utility.getBundleId(mCurrActivity));
        data.put("bundle_version", utility.getBundleVersion(mCurrActivity));
        data.put("apn", ContextUtil.getAPNName(mApplicationContext));
        // Fixed path and POST; success is ignored and failure only logged, so a failed post is not
        // retried here.
        new DataRequest() {
            @Override
            public String getPath() {
                return "player/property";
            }

            @Override
            public String getMethod() {
                return "POST";
            }

            @Override
            public HashMap<String, String> getData() {
                return data;
            }

            @Override
            public void onSuccess(String body) {
            }

            @Override
            public void onFail(String error) {
                LogUtil.w(TAG, "post player property failed: " + error);
            }
        }.makeRequest();
    }

    public LoginMode getLoginMode() {
        // Delegates to LoginMode's own singleton.
        return LoginMode.getInstance();
    }

    public void achieveAccessToken(LoginMode.AchieveAccessTokenCallback callback) {
        getLoginMode().achieveAccessToken(callback);
    }

    public String generateUserAgent() {
        // Example: SDK version S on Android R with model M and package p gives "DGC/S (Android R;
        // M; p)".
        return "DGC/" + getSDKVersion() + " (Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + "; "
                + getPackageName() + ")";
    }

    public void makeToast(final String msg) {
        // Posted to the main handler because a Toast needs a looper thread, and callers may be
        // workers.
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(mApplicationContext, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void makeErrorToast(String msg, int code) {
        // Example: "Network error" with code 404 becomes "Network error(404)".
        makeToast(msg + "(" + code + ")");
    }

    /**
     * A Drawable from the assets folder Configuration.DRAWABLE_RES_PATH, or null.
     */
    public Drawable getDrawableFromRes(String name) {
        try {
            // A missing asset is logged and gives null; createFromStream can also return null for
            // data it cannot decode.
            InputStream in = mApplicationContext.getAssets().open(Configuration.DRAWABLE_RES_PATH + "/" + name);
            try {
                return Drawable.createFromStream(in, name);
            } finally {
                // Closing in finally runs after createFromStream has read the stream, whether it
                // returned or threw.
                in.close();
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "no drawable " + name);
            return null;
        }
    }
}

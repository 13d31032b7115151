package com.talvetro.gc;

import com.talvetro.gamecenter.resource.Achievement;
import com.talvetro.gamecenter.resource.Leaderboard;
import com.talvetro.gc.request.JsonRequest;

import java.util.List;

/**
 * Fetches the game's leaderboards and achievements as the developer set them up on the server, so
 * the local identifiers of the offline config can be turned into the server's ids. The syncs
 * started together form one round, which reports one outcome. Callbacks run on the main looper.
 */
public class DevSettingsSynchronizer {

    private static final int PARSER_LEADERBOARDS = 110;
    private static final int PARSER_ACHIEVEMENTS = 111;

    private static DevSettingsSynchronizer sInstance;

    private SyncDelegate mDelegate;
    private volatile List<Leaderboard> mLeaderboards;
    private volatile List<Achievement> mAchievements;
    /** Syncs of the current round still running, and whether one of them failed. */
    private int mPending;
    private boolean mRoundFailed;

    public interface SyncDelegate {
        /** One sync failed; code is the parser type of its list (110 leaderboards, 111 achievements). */
        void onSyncFailed(String msg, int code);

        /** The round ended and at least one sync failed. */
        void onSyncCompleted();

        /** The round ended and every sync succeeded. */
        void onSyncSucceeded();
    }

    public static synchronized DevSettingsSynchronizer getInstance() {
        if (sInstance == null) {
            sInstance = new DevSettingsSynchronizer();
        }
        return sInstance;
    }

    private DevSettingsSynchronizer() {
    }

    public void prepareDelegate(SyncDelegate delegate) {
        mDelegate = delegate;
    }

    public void syncAchievements() {
        sync("achievements", PARSER_ACHIEVEMENTS);
    }

    public void syncLeaderboards() {
        sync("leaderboards", PARSER_LEADERBOARDS);
    }

    /**
     * The server id of the leaderboard with this local identifier, or the identifier itself when
     * the synced list does not hold it.
     */
    public String parseLeaderboardIdentifier(String local) {
        List<Leaderboard> list = mLeaderboards;
        if (list != null) {
            for (Leaderboard l : list) {
                if (l.identifier != null && l.identifier.equals(local)) {
                    return l.id;
                }
            }
        }
        return local;
    }

    /**
     * The server id of the achievement with this local identifier, or the identifier itself when
     * the synced list does not hold it.
     */
    public String parseAchievementIdentifier(String local) {
        List<Achievement> list = mAchievements;
        if (list != null) {
            for (Achievement a : list) {
                if (a.identifier != null && a.identifier.equals(local)) {
                    return a.id;
                }
            }
        }
        return local;
    }

    /** Both calls and results run on the main looper, so the round's counters need no lock. */
    private void sync(final String path, final int parserType) {
        mPending++;
        new JsonRequest() {
            @Override
            public String getPath() {
                return path;
            }

            @Override
            public int getParserType() {
                return parserType;
            }

            @SuppressWarnings("unchecked")
            @Override
            public void onSuccess(Object data) {
                if (data instanceof List) {
                    if (parserType == PARSER_LEADERBOARDS) {
                        mLeaderboards = (List<Leaderboard>) data;
                    } else {
                        mAchievements = (List<Achievement>) data;
                    }
                    finish(null, parserType);
                } else {
                    finish(FAIL_MSG_PARSE_JSON, parserType);
                }
            }

            @Override
            public void onFail(String error) {
                finish(error == null ? "" : error, parserType);
            }
        }.makeRequest();
    }

    /** error is null for a sync that succeeded. */
    private void finish(String error, int code) {
        SyncDelegate delegate = mDelegate;
        if (error != null) {
            mRoundFailed = true;
            if (delegate != null) {
                delegate.onSyncFailed(error, code);
            }
        }
        if (--mPending > 0) {
            return;
        }
        boolean failed = mRoundFailed;
        mRoundFailed = false;
        if (delegate != null) {
            if (failed) {
                delegate.onSyncCompleted();
            } else {
                delegate.onSyncSucceeded();
            }
        }
    }
}

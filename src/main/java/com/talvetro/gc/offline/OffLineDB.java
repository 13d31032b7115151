/*
 * Keeps a local SQLite store of high scores, achievement progress and the last signed-in user, so
 * play can be recorded while offline and posted later. User ids, identifiers, nicknames and
 * percentages pass through des on the way in and out; the where clauses compare encrypted values,
 * so they depend on encrypt giving the same output for the same input. createDB must run first,
 * since every other method uses storeHelper, DBPATH or mContext. New rows get isposted 0, the two
 * clearUnpost methods send unposted data to the server, and the two IsPost methods set the flag to
 * 1.
 */
package com.talvetro.gc.offline;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.talvetro.gamecenter.resource.Achievement;
import com.talvetro.gamecenter.resource.HighScore;
import com.talvetro.gamecenter.resource.Leaderboard;
import com.talvetro.gamecenter.resource.Player;
import com.talvetro.gamecenter.resource.PlayerAchievement;
import com.talvetro.gamecenter.utils.DesUtils;
import com.talvetro.gamecenter.utils.LogUtil;
import com.talvetro.gamecenter.utils.Utils;
import com.talvetro.gc.DGCInternal;
import com.talvetro.gc.jsonparser.AbstractParser;
import com.talvetro.gc.jsonparser.ParserFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class OffLineDB {

	private static final String TAG = "OffLineDB";
	/**
	 * Saved by createDB; getOfflineList uses it to open the bundled config asset.
	 */
	private static Context mContext;
	public final static String DBNAME = "offline.db";
	public static final String OFFLINE_CONFIG_FILE = "skynet_offline_config.xml";
	/**
	 * Path of the copied offline config file under the app's data directory, not of the SQLite
	 * database, which the helper opens by DBNAME.
	 */
	public static String DBPATH;
	/**
	 * Null until createDB runs; each database method dereferences it directly.
	 */
	public static DataStorageHelper storeHelper;
	static DesUtils des = DesUtils.getInstance();

	/**
	 * Runs its body only on the first call; later calls keep the first context and path. The
	 * path's file name matches OFFLINE_CONFIG_FILE, the asset that getOfflineList copies there.
	 */
	public static void createDB(Context context) {
		if (storeHelper == null) {
			mContext = context;
			storeHelper = new DataStorageHelper(context, DBNAME, null, 1);
			DBPATH = context.getFilesDir().getParent()
					+ "/skynet_offline_config.xml";

		}
	}

	/**
	 * Every call adds a new row, so repeated scores for one leaderboard pile up and readers choose
	 * among them by score. The score stays an unencrypted REAL so that order by sorts it
	 * numerically, and a null nickname is stored as NULL. On an error the stack trace is printed
	 * and the transaction ends without being marked successful, which rolls the insert back.
	 */
	public static void saveHighScore(String user_id, String nickname,
			String leaderboardId, float score) {
		SQLiteDatabase db = storeHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			db.execSQL(
					"insert into highscore(user_id,nickname,identifier, score,isposted) values(?,?,?,?,0)",
					new Object[] {
							des.encrypt(user_id),
							nickname == null ? null : des.encrypt(nickname),
							des.encrypt(leaderboardId), score });
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}
		db.close();
	}

	/**
	 * With isPlayerChanged false, returns only the unposted scores for this user on leaderboard
	 * identify; with true, it returns all of the user's scores on every leaderboard and ignores
	 * identify. Either way the result holds at most 25 rows, highest first. Only the leaderboard
	 * identifier, nickname and score are filled in. On an error it returns whatever rows were read
	 * before the failure.
	 */
	public static List<HighScore> getHighScores(String user_id,
			boolean isPlayerChanged, String identify) {
		SQLiteDatabase db = storeHelper.getReadableDatabase();
		List<HighScore> highScoreList = new ArrayList<HighScore>();
		Cursor c = null;
		try {
			if (!isPlayerChanged) {
				c = db.rawQuery(
						"select identifier,nickname, score from highscore where user_id = ? and isposted = '0' and identifier = ? order by score desc limit 25",
						new String[] { des.encrypt(user_id),
								des.encrypt(identify) });
			} else {
				c = db.rawQuery(
						"select identifier,nickname, score from highscore where user_id = ? order by score desc limit 25",
						new String[] { des.encrypt(user_id) });
			}
			while (c.moveToNext()) {
				HighScore highScoreProper = new HighScore();
				Leaderboard leaderboard = new Leaderboard();

				Player player = new Player();
				leaderboard.identifier = des.decrypt(c.getString(0));
				String nickname = c.getString(1);
				// Nicknames saved as null stay null and are not decrypted.
				if (nickname != null) {
					nickname = des.decrypt(nickname);
				}

				player.nickname = nickname;
				highScoreProper.player = player;
				highScoreProper.leaderboard = leaderboard;
				highScoreProper.score = c.getFloat(2);
				highScoreList.add(highScoreProper);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return highScoreList;
	}

	/**
	 * The limit 1 applies across all leaderboards, so the map holds at most one entry: the user's
	 * single highest unposted score. For example, unposted scores of 10 on A and 30 on B give {B:
	 * 30}. The result is empty when nothing is unposted and null on an error.
	 */
	public static HashMap<String, Float> getTopUnPostHighScore(String user_id) {
		HashMap<String, Float> topScores = new HashMap<String, Float>();

		SQLiteDatabase db = storeHelper.getReadableDatabase();
		Cursor c = null;
		try {
			c = db.rawQuery(
					"select identifier,nickname, score from highscore where user_id = ? and isposted = '0' order by score desc limit 1",
					new String[] { des.encrypt(user_id) });
			while (c.moveToNext()) {
				String topScoreIdentify = des.decrypt(c.getString(0));
				Float topScore = c.getFloat(2);
				topScores.put(topScoreIdentify, topScore);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return topScores;
	}

	/**
	 * Flags every row for this user and leaderboard as posted, including scores lower than the one
	 * sent. Errors are swallowed without any logging.
	 */
	public static void highScoresIsPost(String user_id, String identify) {
		SQLiteDatabase db = storeHelper.getWritableDatabase();
		try {
			db.execSQL(
					"update highscore set isposted = '1' where user_id=? and identifier=?",
					new Object[] { des.encrypt(user_id),
							des.encrypt(identify) });
		} catch (Exception e) {
		}
		db.close();
	}

	/**
	 * The delete and the insert share one transaction, which keeps at most one row per user and
	 * achievement. That row holds the latest percentage and is reset to unposted. Because the
	 * percentage is encrypted it is stored as TEXT, and the readers parse it back with
	 * Float.parseFloat.
	 */
	public static void saveAchievement(String user_id, String identify,
			float percentage) {
		SQLiteDatabase db = storeHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			db.execSQL("delete from achievement where user_id=? and identifier=?",
					new Object[] { des.encrypt(user_id),
							des.encrypt(identify) });
			db.execSQL(
					"insert into achievement(user_id,identifier, percentage,isposted) values(?,?,?,0)",
					new Object[] {
							des.encrypt(user_id),
							des.encrypt(identify),
							des.encrypt(percentage)});
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}
		db.close();
	}

	/**
	 * Merges the stored progress with the achievements listed in the offline config, and returns
	 * null if the config can't be read. isPlayerChanged false reads unposted rows and true reads
	 * posted ones. Matched rows come first, followed by the config entries that had no row. For
	 * example, config [a, b, c] with a row for b at 50 gives [b(50), a, c]. Rows whose identifier
	 * is not in the config are dropped.
	 */
	public static List<PlayerAchievement> getAchievements(String user_id,
			boolean isPlayerChanged) {
		List<PlayerAchievement> playerAchievementList = null;
		Offline offline = getOfflineList();
		if (offline == null)
			return playerAchievementList;

		SQLiteDatabase db = storeHelper.getReadableDatabase();
		playerAchievementList = new ArrayList<PlayerAchievement>();
		Cursor c = null;
		try {
			if (!isPlayerChanged) {
				c = db.rawQuery(
						"select identifier, percentage from achievement where user_id = ? and isposted = '0' ",
						new String[] { des.encrypt(user_id) });
			} else {
				c = db.rawQuery(
						"select identifier, percentage from achievement where user_id = ? and isposted = '1' ",
						new String[] { des.encrypt(user_id) });
			}
			if (c != null) {
				// When there are no rows, each config achievement is wrapped as it stands and no
				// percentage is set.
				if (c.getCount() == 0) {
					List<Achievement> achievementList = offline
							.getAchievements();
					for (int i = 0; i < achievementList.size(); i++) {
						PlayerAchievement pa = new PlayerAchievement();
						Achievement ta = achievementList.get(i);
						pa.achievement = ta;
						playerAchievementList.add(pa);
					}
					return playerAchievementList;
				}
			}

			List<Achievement> achievementList = offline.getAchievements();
			// Records which config positions already got a stored row, so the loop below doesn't
			// add them a second time.
			List<Integer> updatedAchievementsIndexs = new ArrayList<Integer>();
			while (c.moveToNext()) {
				PlayerAchievement pa = new PlayerAchievement();
				Achievement ta = new Achievement();
				ta.identifier = des.decrypt(c.getString(0));
				pa.percentage = Float.parseFloat(des.decrypt(c.getString(1)));
				for (int i = 0; i < achievementList.size(); i++) {
					Achievement lba = achievementList.get(i);
					// String.valueOf turns a null config identifier into "null" instead of
					// throwing.
					if (String.valueOf(lba.identifier).equals(ta.identifier)) {
						ta.title = lba.title;
						ta.earned_desc = lba.earned_desc;
						ta.is_hidden = lba.is_hidden;
						ta.pre_earned_desc = lba.pre_earned_desc;
						pa.achievement = ta;
						playerAchievementList.add(pa);
						updatedAchievementsIndexs.add(i);
					}
				}
			}

			// Appends config achievements that had no stored row, keeping their config order.
			for (int j = 0; j < achievementList.size(); j++) {
				PlayerAchievement pa = new PlayerAchievement();
				if (!updatedAchievementsIndexs.contains(j)) {
					Achievement ta = achievementList.get(j);
					pa.achievement = ta;
					playerAchievementList.add(pa);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return playerAchievementList;
	}

	/**
	 * Works like the two-argument version but reads every row of the user regardless of isposted.
	 */
	public static List<PlayerAchievement> getAchievements(String user_id) {
		List<PlayerAchievement> playerAchievementList = null;
		Offline offline = getOfflineList();
		if (offline == null)
			return playerAchievementList;

		SQLiteDatabase db = storeHelper.getReadableDatabase();
		playerAchievementList = new ArrayList<PlayerAchievement>();
		Cursor c = null;
		try {
			c = db.rawQuery(
						"select identifier, percentage from achievement where user_id = ?",
						new String[] { des.encrypt(user_id) });
			if (c != null) {
				if (c.getCount() == 0) {
					List<Achievement> achievementList = offline
							.getAchievements();
					for (int i = 0; i < achievementList.size(); i++) {
						PlayerAchievement pa = new PlayerAchievement();
						Achievement ta = achievementList.get(i);
						pa.achievement = ta;
						playerAchievementList.add(pa);
					}
					return playerAchievementList;
				}
			}

			List<Achievement> achievementList = offline.getAchievements();
			List<Integer> updatedAchievementsIndexs = new ArrayList<Integer>();
			while (c.moveToNext()) {
				PlayerAchievement pa = new PlayerAchievement();
				Achievement ta = new Achievement();
				ta.identifier = des.decrypt(c.getString(0));
				pa.percentage = Float.parseFloat(des.decrypt(c.getString(1)));
				for (int i = 0; i < achievementList.size(); i++) {
					Achievement lba = achievementList.get(i);
					if (String.valueOf(lba.identifier).equals(ta.identifier)) {
						ta.title = lba.title;
						ta.earned_desc = lba.earned_desc;
						ta.is_hidden = lba.is_hidden;
						ta.pre_earned_desc = lba.pre_earned_desc;
						pa.achievement = ta;
						playerAchievementList.add(pa);
						updatedAchievementsIndexs.add(i);
					}
				}
			}

			for (int j = 0; j < achievementList.size(); j++) {
				PlayerAchievement pa = new PlayerAchievement();
				if (!updatedAchievementsIndexs.contains(j)) {
					Achievement ta = achievementList.get(j);
					pa.achievement = ta;
					playerAchievementList.add(pa);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return playerAchievementList;
	}

	/**
	 * Flags this user's achievement row as posted; errors are swallowed without any logging.
	 */
	public static void achievementIsPost(String user_id, String identify) {
		SQLiteDatabase db = storeHelper.getWritableDatabase();
		try {
			db.execSQL(
					"update achievement set isposted = '1' where user_id=? and identifier=?",
					new Object[] { des.encrypt(user_id),
							des.encrypt(identify) });
		} catch (Exception e) {
		}
		db.close();
	}

	/**
	 * Returns new Leaderboard objects that carry only identifier, title and is_default from the
	 * config. Returns null when the config can't be read, and a partial list if copying fails part
	 * way.
	 */
	public static List<Leaderboard> getLeaderboards() {
		List<Leaderboard> leaderboardList = new ArrayList<Leaderboard>();
		try {
			Offline offline = getOfflineList();
			if (offline == null)
				return null;

			List<Leaderboard> offlineLeaderboardList = getOfflineList()
					.getLeaderboards();
			for (int i = 0; i < offlineLeaderboardList.size(); i++) {
				Leaderboard leaderboard = offlineLeaderboardList.get(i);
				Leaderboard tempLeaderboard = new Leaderboard();
				tempLeaderboard.identifier = leaderboard.identifier;
				tempLeaderboard.title = leaderboard.title;
				tempLeaderboard.is_default = leaderboard.is_default;
				leaderboardList.add(tempLeaderboard);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return leaderboardList;
	}

	/**
	 * Creates the schema when the helper first creates the database. The identifier columns have
	 * no declared type, and last_login starts empty.
	 */
	private static void onCreate(SQLiteDatabase db) {

		db.execSQL("CREATE TABLE IF NOT EXISTS highscore (user_id TEXT,nickname TEXT, identifier, "
						+ "score REAL, isposted TEXT)");


		db.execSQL("CREATE TABLE IF NOT EXISTS achievement (user_id TEXT, identifier, percentage TEXT, isposted TEXT)");

		db.execSQL("CREATE TABLE IF NOT EXISTS last_login (user_id TEXT)");
		db.execSQL("delete from last_login");
	}

	/**
	 * Opens offline.db at the fixed version 1, which is why the empty onUpgrade is never reached.
	 */
	public static class DataStorageHelper extends SQLiteOpenHelper {

		public DataStorageHelper(Context context, String name,
				SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			OffLineDB.onCreate(db);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		}

	}

	/**
	 * Deletes and then inserts, so last_login holds exactly one user after a successful call.
	 */
	public static void saveLastLoginUser(String user_id) {
		SQLiteDatabase db = storeHelper.getReadableDatabase();
		try {
			db.execSQL("delete from last_login");
			db.execSQL("insert into last_login(user_id) values(?)",
					new Object[] { des.encrypt(user_id) });
		} catch (Exception e) {
			e.printStackTrace();
		}
		db.close();
	}

	/**
	 * Returns the first stored user, decrypted, or "default" when the table is empty or the read
	 * fails. The clearUnpost methods then query with that value.
	 */
	public static String getLastLoginUser() {
		SQLiteDatabase db = storeHelper.getReadableDatabase();
		Cursor c = null;
		String playerId = null;
		try {
			c = db.rawQuery("select user_id from last_login", null);
			while (c.moveToNext()) {
				playerId = des.decrypt(c.getString(0));
				return playerId;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return "default";
	}

	/**
	 * Copies the bundled asset to DBPATH only when no file exists there yet, so a config written
	 * by Offline.downConfigs is kept. The file is read and parsed again on every call, which means
	 * a new download takes effect on the next call. Any failure gives null.
	 */
	private static Offline getOfflineList() {
		Offline offline = null;
		try {
			File file = new File(DBPATH);
			if (!file.exists()) {
				file.createNewFile();
				Utils.copyStream(mContext.getAssets().open(
						OFFLINE_CONFIG_FILE), new FileOutputStream(file));
			}
			String json = Utils.readSimplelyFile(file);
			LogUtil.e("OfflineDB", json);
			AbstractParser parser = ParserFactory.createParser(131, json);
			offline = (Offline) parser.parse();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return offline;
	}

	/**
	 * Returns the config's time value, or 0 when the config can't be read.
	 */
	public static long getLastestDate() {
		Offline offline = getOfflineList();
		if (offline == null) {
			return 0;
		}
		return offline.time;
	}

	/**
	 * Uses the current player's id, or the last-login user when nobody is signed in. Only entries
	 * with a non-zero percentage are collected, and each identifier is mapped to a server id by
	 * the login mode. The lists are posted in one call with no callback, and even lists left empty
	 * are posted when any achievements came back. Rows are not marked posted here.
	 */
	public static void clearUnpostAchivements() {
		List<String> achievementIDs;
		List<Float> percentages;

		DGCInternal internal = DGCInternal.getInstance();
		Player currentPlayer = internal.getCurrentPlayer();
		String player = null;
		if (currentPlayer == null) {
			player = OffLineDB.getLastLoginUser();
		} else {
			player = currentPlayer.id;
		}
		List<PlayerAchievement> playerAchievements = getAchievements(player,
				false);
		if (playerAchievements != null && playerAchievements.size() > 0) {
			achievementIDs = new ArrayList<String>();
			percentages = new ArrayList<Float>();
			for (int i = 0; i < playerAchievements.size(); i++) {
				PlayerAchievement pa = playerAchievements.get(i);
				if (pa.percentage != 0f) {
					String identify = pa.achievement.identifier;
					LogUtil.e(TAG, "identify:" + identify);
					String achievementId = internal.getLoginMode()
							.parseAchievementIdentifier(identify);
					LogUtil.e(TAG, "achievementId:" + achievementId);
					achievementIDs.add(achievementId);
					percentages.add(pa.percentage);
				}
			}
			PlayerAchievement.postAchievementPercentage(achievementIDs,
					percentages, null);
		}
	}

	/**
	 * Since getTopUnPostHighScore yields at most one entry, each call posts at most one score, the
	 * user's highest unposted one. The rows stay unposted here.
	 */
	public static void clearUnpostHighScores() {
		List<String> leaderboardIDs;
		List<Float> scores;
		DGCInternal internal = DGCInternal.getInstance();

		Player currentPlayer = internal.getCurrentPlayer();
		String player = null;
		if (currentPlayer == null) {
			player = OffLineDB.getLastLoginUser();
		} else {
			player = currentPlayer.id;
		}
		HashMap<String, Float> topScores = OffLineDB
				.getTopUnPostHighScore(player);
		if (topScores != null && topScores.size() > 0) {
			Set<String> set = topScores.keySet();
			Iterator<String> iterator = set.iterator();
			leaderboardIDs = new ArrayList<String>();
			scores = new ArrayList<Float>();

			while (iterator.hasNext()) {
				String identify = iterator.next();
				String leaderboardId = internal.getLoginMode()
						.parseLeaderboardIdentifier(identify);
				float score = topScores.get(identify);
				leaderboardIDs.add(leaderboardId);
				scores.add(score);
			}
			HighScore.postHighScore(leaderboardIDs, scores, null);
		}
	}
}

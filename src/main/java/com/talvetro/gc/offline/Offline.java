/*
 * Holds the offline game config: game id, leaderboards, achievements and a time value, all parsed
 * from the JSON file that OffLineDB reads. getResourceClass maps each JSON key to a field through
 * property accessors, which lets the generic parser build and fill an Offline. downConfigs writes
 * a freshly downloaded config over that file, and getConfigs starts an OfflineRequest that reports
 * through an OfflineCallback.
 */
package com.talvetro.gc.offline;

import android.util.Log;

import com.talvetro.gamecenter.resource.Achievement;
import com.talvetro.gamecenter.resource.Leaderboard;
import com.talvetro.gamecenter.resource.RequestCallback;
import com.talvetro.gamecenter.utils.LogUtil;
import com.talvetro.gc.property.AbstractProperty;
import com.talvetro.gc.property.ArrayProperty;
import com.talvetro.gc.property.LongProperty;
import com.talvetro.gc.property.Property;
import com.talvetro.gc.property.PropertyClass;
import com.talvetro.gc.property.StringProperty;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.List;

public class Offline extends Property {
	private static final long serialVersionUID = 4833894238467170520L;
	public static final String CLASS_NAME = "Offline";
	private static final String KEY_LEADERBOARDS = "leaderboards";
	private static final String KEY_ACHIEVEMENT = "achievements";
	private static final String KEY_TIME = "time";
	private static final String GAME_ID = "game_id";
	public String game_id;
	public List<Leaderboard> leaderboards;
	public List<Achievement> achievements;
	/**
	 * Read by OffLineDB.getLastestDate, which returns it as the config's date.
	 */
	public long time;
	/**
	 * Replaces the config file that OffLineDB.getOfflineList parses, so OffLineDB.createDB must
	 * have run to set DBPATH. The download runs on the calling thread in 1024-byte chunks into a
	 * file beside it, which replaces the config only once whole. Errors are logged and rethrown
	 * unchecked, so the caller can report the failure.
	 */
	public static final void downConfigs(final String link) {

		try {
			URL url = new URL(link);
			URLConnection conexion = url.openConnection();
			// Connect and read each time out after 10 seconds, and the resulting exception is
			// rethrown unchecked.
			conexion.setConnectTimeout(10 * 1000);
			conexion.setReadTimeout(10 * 1000);
			conexion.connect();

			InputStream input = new BufferedInputStream(conexion.getInputStream());
			File part = new File(OffLineDB.DBPATH + ".part");
			OutputStream output = new FileOutputStream(part);

			byte data[] = new byte[1024];
			int count;

			try {
				while ((count = input.read(data)) != -1) {
					output.write(data, 0, count);
				}
				output.flush();
			} finally {
				output.close();
				input.close();
			}
			part.renameTo(new File(OffLineDB.DBPATH));
			LogUtil.e("Offline", "down offline config files suc");

		} catch (Exception e) {
			Log.e("error", String.valueOf(e.getMessage()));
			throw new RuntimeException(e);
		}
	}

	/**
	 * Hands the game id and callback to an OfflineRequest; OfflineCallback.onSuccess carries no
	 * data back.
	 */
	public static final void getConfigs(String game_id, OfflineCallback callback) {
		OfflineRequest request = new OfflineRequest(game_id, callback);
		request.makeRequest();
	}

	/**
	 * The descriptor's factory gives a blank Offline, and each JSON key gets a setter and getter
	 * on the matching field. The two ArrayProperty entries are given their element class so list
	 * items are built as Leaderboard or Achievement, which the unchecked casts in set depend on.
	 */
	public static final PropertyClass getResourceClass() {
		PropertyClass klass = new PropertyClass(Offline.class, CLASS_NAME) {
			@Override
			public Property factory() {
				return new Offline();
			}
		};
		HashMap<String, AbstractProperty> props = klass.properties;
		props.put(GAME_ID, new StringProperty(GAME_ID) {
			@Override
			public void set(Property obj, String val) {
				((Offline) obj).game_id = val;
			}

			@Override
			public String get(Property obj) {
				return ((Offline) obj).game_id;
			}
		});
		props.put(KEY_TIME, new LongProperty(KEY_TIME) {
			@Override
			public void set(Property obj, long val) {
				((Offline) obj).time = val;
			}

			@Override
			public long get(Property obj) {
				return ((Offline) obj).time;
			}
		});
		props.put(KEY_LEADERBOARDS, new ArrayProperty(Leaderboard.class) {
			@SuppressWarnings("unchecked")
			@Override
			public void set(Property obj, List<?> vals) {
				((Offline) obj).leaderboards = (List<Leaderboard>) vals;

			}

			@Override
			public List<?> get(Property obj) {
				return ((Offline) obj).leaderboards;

			}
		});
		props.put(KEY_ACHIEVEMENT, new ArrayProperty(Achievement.class) {
			@SuppressWarnings("unchecked")
			@Override
			public void set(Property obj, List<?> vals) {
				((Offline) obj).achievements = (List<Achievement>) vals;
			}

			@Override
			public List<?> get(Property obj) {
				return ((Offline) obj).achievements;
			}
		});
		return klass;
	}

	public List<Leaderboard> getLeaderboards() {
		return leaderboards;
	}

	public void setLeaderboards(List<Leaderboard> leaderboards) {
		this.leaderboards = leaderboards;
	}

	public List<Achievement> getAchievements() {
		return achievements;
	}

	public void setAchievements(List<Achievement> achievements) {
		this.achievements = achievements;
	}

	/**
	 * Success callback for getConfigs; it carries no result.
	 */
	public interface OfflineCallback extends RequestCallback {
		public void onSuccess();
	}

	/**
	 * Success callback that receives a list of Offline configs.
	 */
	public interface ListCallback extends RequestCallback {
		public void onSuccess(List<Offline> offlines);
	}

	public String getGame_id() {
		return game_id;
	}

	public void setGame_id(String game_id) {
		this.game_id = game_id;
	}

}

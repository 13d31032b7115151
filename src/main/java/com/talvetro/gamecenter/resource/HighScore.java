/*
 * A player's score on one leaderboard, together with the upload of scores. getPropertyClass maps
 * "score" as a float and "player" and "leaderboard" as nested objects. postHighScore passes its
 * lists to post. post sends one POST with the ids and the values, each joined with commas, and
 * reports the outcome to a PostCallback. When both lists are empty, no request is made. The two
 * lists are matched by position.
 */
package com.talvetro.gamecenter.resource;

import android.text.TextUtils;

import com.talvetro.gc.property.AbstractProperty;
import com.talvetro.gc.property.FloatProperty;
import com.talvetro.gc.property.NestedProperty;
import com.talvetro.gc.property.Property;
import com.talvetro.gc.property.PropertyClass;
import com.talvetro.gc.request.DataRequest;

import java.util.HashMap;
import java.util.List;

/**
 * 玩家在排行榜上的分数
 */
public class HighScore extends Property {

	private static final long serialVersionUID = -8069371518445390156L;
	public static final String CLASS_NAME = "HighScore";
	private static final String KEY_SCORE = "score";
	private static final String KEY_PLAYER = "player";
	private static final String KEY_LEADERBOARD = "leaderboard";

	/**
	 * 分数
	 */
	public float score;

	/**
	 * 玩家
	 */
	public Player player;

	/**
	 * 排行榜
	 */
	public Leaderboard leaderboard;

	/**
	 * Success carries no data. Failures arrive through onFail, inherited from RequestCallback.
	 */
	public interface PostCallback extends RequestCallback {
		public void onSuccess();
	}

	/**
	 * Posts scores[i] to leaderboardIds[i] (server ids) in one "highscores" call. Empty lists send
	 * nothing and count as posted. cb may be null.
	 */
	public static final void postHighScore(final List<String> leaderboardIds, final List<Float> scores, final PostCallback cb) {
		// Example: ids ["7","9"] with scores [120.0f, 35.5f] send leaderboard_ids "7,9" and scores
		// "120.0,35.5".
		post("highscores", "leaderboard_ids", leaderboardIds, "scores", scores, cb);
	}

	/**
	 * Posts values[i] for ids[i] as two comma-joined lists in one call to path.
	 */
	static void post(final String path, final String idsKey, final List<String> ids, final String valuesKey,
			final List<Float> values, final PostCallback cb) {
		// The request is skipped only when both lists are empty. If only one is empty, the request
		// is still sent, with an empty string for that key. A null list throws
		// NullPointerException here.
		if (ids.isEmpty() && values.isEmpty()) {
			if (cb != null) {
				cb.onSuccess();
			}
			return;
		}
		new DataRequest() {

			@Override
			public String getPath() {
				return path;
			}

			@Override
			public String getMethod() {
				return "POST";
			}

			@Override
			public HashMap<String, String> getData() {
				HashMap<String, String> map = new HashMap<String, String>();
				// TextUtils.join calls toString on each element, so a Float becomes text such as
				// "35.5".
				map.put(idsKey, TextUtils.join(",", ids));
				map.put(valuesKey, TextUtils.join(",", values));
				return map;
			}

			@Override
			public void onFail(String reason) {
				if (cb != null) {
					cb.onFail(reason);
				}
			}

			@Override
			public void onSuccess(String body) {
				if (cb != null) {
					cb.onSuccess();
				}
			}

		}.makeRequest();
	}

	public static final PropertyClass getPropertyClass() {
		PropertyClass klass = new PropertyClass(HighScore.class, CLASS_NAME) {

			@Override
			public Property factory() {
				return new HighScore();
			}
		};

		HashMap<String, AbstractProperty> properties = klass.properties;
		// score is a float, like the values posted above. A new HighScore holds 0.0 until this
		// setter runs.
		properties.put(KEY_SCORE, new FloatProperty(KEY_SCORE) {
			@Override
			public void set(Property obj, float val) {
				((HighScore) obj).score = val;
			}

			@Override
			public float get(Property obj) {
				return ((HighScore) obj).score;
			}
		});

		properties.put(KEY_PLAYER, new NestedProperty(Player.class) {
			@Override
			public void set(Property obj, Property val) {
				((HighScore) obj).player = (Player) val;
			}

			@Override
			public Property get(Property obj) {
				return ((HighScore) obj).player;
			}
		});

		properties.put(KEY_LEADERBOARD, new NestedProperty(Leaderboard.class) {
			@Override
			public void set(Property obj, Property val) {
				((HighScore) obj).leaderboard = (Leaderboard) val;
			}

			@Override
			public Property get(Property obj) {
				return ((HighScore) obj).leaderboard;
			}
		});
		return klass;
	}
}

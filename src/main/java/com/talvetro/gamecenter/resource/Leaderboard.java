/*
 * One leaderboard: its server id, the game's own identifier, a title and a default flag.
 * getPropertyClass registers it under "Leaderboard". It maps three keys through StringProperty and
 * is_default through BooleanProperty. HighScore nests a Leaderboard under its "leaderboard" key.
 * HighScore.postHighScore takes server ids, so a caller with only an identifier must look up the
 * matching id first.
 */
package com.talvetro.gamecenter.resource;

import com.talvetro.gc.property.AbstractProperty;
import com.talvetro.gc.property.BooleanProperty;
import com.talvetro.gc.property.Property;
import com.talvetro.gc.property.PropertyClass;
import com.talvetro.gc.property.StringProperty;

import java.util.HashMap;

/**
 * 排行榜
 */
public class Leaderboard extends Property {

	private static final long serialVersionUID = 6923546586265033132L;
	public static final String CLASS_NAME = "Leaderboard";
	private static final String KEY_ID = "id";
	private static final String KEY_IDENTIFIER = "identifier";
	private static final String KEY_TITLE = "title";
	private static final String KEY_IS_DEFAULT = "is_default";

	/**
	 * 服务器上的id
	 */
	public String id;

	/**
	 * 游戏本地的标识
	 */
	public String identifier;

	/**
	 * 标题
	 */
	public String title;

	/**
	 * 是否默认排行榜
	 */
	public boolean is_default;

	/**
	 * A fresh PropertyClass is built on each call. factory() gives an empty Leaderboard, whose
	 * is_default stays false until set.
	 */
	public static final PropertyClass getPropertyClass() {
		PropertyClass klass = new PropertyClass(Leaderboard.class, CLASS_NAME) {

			@Override
			public Property factory() {
				return new Leaderboard();
			}
		};

		HashMap<String, AbstractProperty> properties = klass.properties;
		properties.put(KEY_ID, new StringProperty(KEY_ID) {
			@Override
			public void set(Property obj, String val) {
				((Leaderboard) obj).id = val;
			}

			@Override
			public String get(Property obj) {
				return ((Leaderboard) obj).id;
			}
		});

		// identifier is the game-side name and id is the server's name for the same board; the two
		// are stored independently.
		properties.put(KEY_IDENTIFIER, new StringProperty(KEY_IDENTIFIER) {
			@Override
			public void set(Property obj, String val) {
				((Leaderboard) obj).identifier = val;
			}

			@Override
			public String get(Property obj) {
				return ((Leaderboard) obj).identifier;
			}
		});

		properties.put(KEY_TITLE, new StringProperty(KEY_TITLE) {
			@Override
			public void set(Property obj, String val) {
				((Leaderboard) obj).title = val;
			}

			@Override
			public String get(Property obj) {
				return ((Leaderboard) obj).title;
			}
		});

		// is_default is a primitive boolean, so a missing value cannot be told apart from false.
		properties.put(KEY_IS_DEFAULT, new BooleanProperty(KEY_IS_DEFAULT) {
			@Override
			public void set(Property obj, boolean val) {
				((Leaderboard) obj).is_default = val;
			}

			@Override
			public boolean get(Property obj) {
				return ((Leaderboard) obj).is_default;
			}
		});
		return klass;
	}
}

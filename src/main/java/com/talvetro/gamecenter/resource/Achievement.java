/*
 * Describes one achievement: its server id, the game's own identifier, a title, descriptions for
 * before and after it is earned, and a hidden flag. getPropertyClass registers it under
 * "Achievement". It maps five keys through StringProperty and is_hidden through BooleanProperty.
 * Each set and get casts the Property back to Achievement. The method is named getPropertyClass,
 * as in Game, HighScore and Leaderboard, not getResourceClass.
 */
package com.talvetro.gamecenter.resource;

import com.talvetro.gc.property.AbstractProperty;
import com.talvetro.gc.property.BooleanProperty;
import com.talvetro.gc.property.Property;
import com.talvetro.gc.property.PropertyClass;
import com.talvetro.gc.property.StringProperty;

import java.util.HashMap;

/**
 * 成就
 */
public class Achievement extends Property {

	private static final long serialVersionUID = -7889480572062120232L;
	public static final String CLASS_NAME = "Achievement";
	private static final String KEY_ID = "id";
	private static final String KEY_IDENTIFIER = "identifier";
	private static final String KEY_TITLE = "title";
	private static final String KEY_EARNED_DESC = "earned_desc";
	private static final String KEY_PRE_EARNED_DESC = "pre_earned_desc";
	private static final String KEY_IS_HIDDEN = "is_hidden";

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
	 * 获得后的描述
	 */
	public String earned_desc;

	/**
	 * 获得前的描述
	 */
	public String pre_earned_desc;

	/**
	 * 获得前是否隐藏
	 */
	public boolean is_hidden;

	/**
	 * Builds a fresh PropertyClass on every call. factory() supplies the empty Achievement that
	 * the setters then fill.
	 */
	public static final PropertyClass getPropertyClass() {
		PropertyClass klass = new PropertyClass(Achievement.class, CLASS_NAME) {

			@Override
			public Property factory() {
				return new Achievement();
			}
		};

		HashMap<String, AbstractProperty> properties = klass.properties;
		// Each StringProperty gets the same constant as its map entry, so every mapping names its
		// own JSON key.
		properties.put(KEY_ID, new StringProperty(KEY_ID) {
			@Override
			public void set(Property obj, String val) {
				((Achievement) obj).id = val;
			}

			@Override
			public String get(Property obj) {
				return ((Achievement) obj).id;
			}
		});

		properties.put(KEY_IDENTIFIER, new StringProperty(KEY_IDENTIFIER) {
			@Override
			public void set(Property obj, String val) {
				((Achievement) obj).identifier = val;
			}

			@Override
			public String get(Property obj) {
				return ((Achievement) obj).identifier;
			}
		});

		properties.put(KEY_TITLE, new StringProperty(KEY_TITLE) {
			@Override
			public void set(Property obj, String val) {
				((Achievement) obj).title = val;
			}

			@Override
			public String get(Property obj) {
				return ((Achievement) obj).title;
			}
		});

		properties.put(KEY_EARNED_DESC, new StringProperty(KEY_EARNED_DESC) {
			@Override
			public void set(Property obj, String val) {
				((Achievement) obj).earned_desc = val;
			}

			@Override
			public String get(Property obj) {
				return ((Achievement) obj).earned_desc;
			}
		});

		properties.put(KEY_PRE_EARNED_DESC, new StringProperty(KEY_PRE_EARNED_DESC) {
			@Override
			public void set(Property obj, String val) {
				((Achievement) obj).pre_earned_desc = val;
			}

			@Override
			public String get(Property obj) {
				return ((Achievement) obj).pre_earned_desc;
			}
		});

		// is_hidden is a primitive boolean, so a new Achievement holds false, the Java default,
		// until this setter is called.
		properties.put(KEY_IS_HIDDEN, new BooleanProperty(KEY_IS_HIDDEN) {
			@Override
			public void set(Property obj, boolean val) {
				((Achievement) obj).is_hidden = val;
			}

			@Override
			public boolean get(Property obj) {
				return ((Achievement) obj).is_hidden;
			}
		});
		// The caller owns this PropertyClass; no copy is cached here.
		return klass;
	}
}

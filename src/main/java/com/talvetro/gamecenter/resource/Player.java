/*
 * Describes a player to the property framework. getPropertyClass returns a new PropertyClass that
 * ties the class to CLASS_NAME, with a factory for blank instances and two string accessors stored
 * under "id" and "nickname". Through them a caller can fill or read an instance by key. Each
 * accessor casts its target to Player.
 */
package com.talvetro.gamecenter.resource;

import com.talvetro.gc.property.AbstractProperty;
import com.talvetro.gc.property.Property;
import com.talvetro.gc.property.PropertyClass;
import com.talvetro.gc.property.StringProperty;

import java.util.HashMap;

/**
 * 玩家
 */
public class Player extends Property {

	private static final long serialVersionUID = 7809469764610483952L;
	public static final String CLASS_NAME = "Player";
	private static final String KEY_ID = "id";
	private static final String KEY_NICKNAME = "nickname";

	/**
	 * 玩家在服务器上的id
	 */
	public String id;

	/**
	 * 昵称
	 */
	public String nickname;

	public static final PropertyClass getPropertyClass() {
		PropertyClass klass = new PropertyClass(Player.class, CLASS_NAME) {

			@Override
			public Property factory() {
				return new Player();
			}
		};

		// Entries go into klass's own map, so the returned klass carries both accessors.
		HashMap<String, AbstractProperty> properties = klass.properties;
		properties.put(KEY_ID, new StringProperty(KEY_ID) {
			@Override
			public void set(Property obj, String val) {
				((Player) obj).id = val;
			}

			@Override
			public String get(Property obj) {
				return ((Player) obj).id;
			}
		});

		properties.put(KEY_NICKNAME, new StringProperty(KEY_NICKNAME) {
			@Override
			public void set(Property obj, String val) {
				((Player) obj).nickname = val;
			}

			@Override
			public String get(Property obj) {
				return ((Player) obj).nickname;
			}
		});
		return klass;
	}
}

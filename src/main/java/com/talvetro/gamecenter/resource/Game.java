/*
 * Holds a game's server id and nests CursorGames, a type registered as "CursorGames" with no
 * fields. getPropertyClass maps the "id" key to the field through a StringProperty. Account holds
 * a Game under its "game" key.
 */
package com.talvetro.gamecenter.resource;

import com.talvetro.gc.property.AbstractProperty;
import com.talvetro.gc.property.Property;
import com.talvetro.gc.property.PropertyClass;
import com.talvetro.gc.property.StringProperty;

import java.util.HashMap;

/**
 * 游戏
 */
public class Game extends Property {

	private static final long serialVersionUID = 8919181510507112007L;
	public static final String CLASS_NAME = "Game";
	private static final String KEY_ID = "id";

	/**
	 * 游戏在服务器上的id
	 */
	public String id;

	/**
	 * 游戏列表的游标; 只注册, 无字段
	 */
	public static class CursorGames extends Property {

		private static final long serialVersionUID = 1487385111809633506L;
		public static final String CLASS_NAME = "CursorGames";

		/**
		 * CursorGames has its own CLASS_NAME, which hides Game.CLASS_NAME inside the nested class,
		 * so it registers as "CursorGames".
		 */
		public static final PropertyClass getResourceClass() {
			PropertyClass klass = new PropertyClass(CursorGames.class, CLASS_NAME) {

				@Override
				public Property factory() {
					return new CursorGames();
				}
			};
			return klass;
		}
	}

	/**
	 * Named getPropertyClass, not getResourceClass like most types here. It builds a new
	 * PropertyClass on every call.
	 */
	public static final PropertyClass getPropertyClass() {
		PropertyClass klass = new PropertyClass(Game.class, CLASS_NAME) {

			@Override
			public Property factory() {
				return new Game();
			}
		};

		HashMap<String, AbstractProperty> properties = klass.properties;
		properties.put(KEY_ID, new StringProperty(KEY_ID) {
			@Override
			public void set(Property obj, String val) {
				((Game) obj).id = val;
			}

			@Override
			public String get(Property obj) {
				return ((Game) obj).id;
			}
		});
		return klass;
	}
}

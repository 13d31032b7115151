/*
 * Pairs an Achievement with a float progress value for the property framework, and sends progress
 * for several achievements in one request. getPropertyClass returns a new PropertyClass with a
 * factory for blank instances and two accessors: a nested one built from Achievement.class under
 * "achievement", and a float one under "percentage". postAchievementPercentage does not use that
 * registration and goes through HighScore.post.
 */
package com.talvetro.gamecenter.resource;

import com.talvetro.gc.property.AbstractProperty;
import com.talvetro.gc.property.FloatProperty;
import com.talvetro.gc.property.NestedProperty;
import com.talvetro.gc.property.Property;
import com.talvetro.gc.property.PropertyClass;

import java.util.HashMap;
import java.util.List;

/**
 * 玩家在某个成就上的进度
 */
public class PlayerAchievement extends Property {

	private static final long serialVersionUID = -5897244559004008625L;
	public static final String CLASS_NAME = "PlayerAchievement";
	private static final String KEY_ACHIEVEMENT = "achievement";
	private static final String KEY_PERCENTAGE = "percentage";

	/**
	 * 成就
	 */
	public Achievement achievement;

	/**
	 * 完成的百分比
	 */
	public float percentage;

	/**
	 * Posts percentages[i] for achievementIds[i] (server ids) in one "achievements/percentage"
	 * call. Empty lists send nothing and count as posted. cb may be null.
	 */
	public static final void postAchievementPercentage(final List<String> achievementIds, final List<Float> percentages, final HighScore.PostCallback cb) {
		// The endpoint path comes first, then each parameter name followed by its list, then the
		// callback, all passed on unchanged.
		HighScore.post("achievements/percentage", "achievement_ids", achievementIds, "percentages", percentages, cb);
	}

	public static final PropertyClass getPropertyClass() {
		PropertyClass klass = new PropertyClass(PlayerAchievement.class, CLASS_NAME) {

			@Override
			public Property factory() {
				return new PlayerAchievement();
			}
		};

		HashMap<String, AbstractProperty> properties = klass.properties;
		// set casts the value to Achievement, so a nested object of another type throws
		// ClassCastException.
		properties.put(KEY_ACHIEVEMENT, new NestedProperty(Achievement.class) {
			@Override
			public void set(Property obj, Property val) {
				((PlayerAchievement) obj).achievement = (Achievement) val;
			}

			@Override
			public Property get(Property obj) {
				return ((PlayerAchievement) obj).achievement;
			}
		});

		properties.put(KEY_PERCENTAGE, new FloatProperty(KEY_PERCENTAGE) {
			@Override
			public void set(Property obj, float val) {
				((PlayerAchievement) obj).percentage = val;
			}

			@Override
			public float get(Property obj) {
				return ((PlayerAchievement) obj).percentage;
			}
		});
		return klass;
	}
}

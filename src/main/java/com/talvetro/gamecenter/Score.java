/*
 * Registers the Score type under "Score" with a factory that makes an empty Score, and adds
 * nothing to its properties map.
 */
package com.talvetro.gamecenter;

import com.talvetro.gc.property.Property;
import com.talvetro.gc.property.PropertyClass;

/**
 * 分数; 只注册, 无字段
 */
public class Score extends Property {

	private static final long serialVersionUID = 6544741901162458317L;
	public static final String CLASS_NAME = "Score";

	public static final PropertyClass getResourceClass() {
		PropertyClass klass = new PropertyClass(Score.class, CLASS_NAME) {

			@Override
			public Property factory() {
				return new Score();
			}
		};
		return klass;
	}
}

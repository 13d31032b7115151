/*
 * Registers Sina under its CLASS_NAME through getResourceClass. The new PropertyClass has a
 * factory for blank instances and no keyed accessors, so an instance holds no values.
 */
package com.talvetro.gamecenter.resource;

import com.talvetro.gc.property.Property;
import com.talvetro.gc.property.PropertyClass;

/**
 * 新浪微博绑定信息; 只注册, 无字段
 */
public class Sina extends Property {

	private static final long serialVersionUID = 5609695699723126195L;
	public static final String CLASS_NAME = "Sina";

	public static final PropertyClass getResourceClass() {
		PropertyClass klass = new PropertyClass(Sina.class, CLASS_NAME) {

			@Override
			public Property factory() {
				return new Sina();
			}
		};
		return klass;
	}
}

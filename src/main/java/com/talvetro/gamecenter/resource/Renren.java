/*
 * Registers Renren under its CLASS_NAME through getResourceClass. The new PropertyClass has a
 * factory for blank instances and no keyed accessors, so an instance holds no values.
 */
package com.talvetro.gamecenter.resource;

import com.talvetro.gc.property.Property;
import com.talvetro.gc.property.PropertyClass;

/**
 * 人人网绑定信息; 只注册, 无字段
 */
public class Renren extends Property {

	private static final long serialVersionUID = -1540615058239247794L;
	public static final String CLASS_NAME = "Renren";

	public static final PropertyClass getResourceClass() {
		PropertyClass klass = new PropertyClass(Renren.class, CLASS_NAME) {

			@Override
			public Property factory() {
				return new Renren();
			}
		};
		return klass;
	}
}

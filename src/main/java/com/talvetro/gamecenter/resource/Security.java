/*
 * Registers Security under its CLASS_NAME through getResourceClass. The new PropertyClass has a
 * factory for blank instances and no keyed accessors, so an instance holds no values.
 */
package com.talvetro.gamecenter.resource;

import com.talvetro.gc.property.Property;
import com.talvetro.gc.property.PropertyClass;

/**
 * 账号安全信息; 只注册, 无字段
 */
public class Security extends Property {

	private static final long serialVersionUID = 2858963231079899044L;
	public static final String CLASS_NAME = "Security";

	public static final PropertyClass getResourceClass() {
		PropertyClass klass = new PropertyClass(Security.class, CLASS_NAME) {

			@Override
			public Property factory() {
				return new Security();
			}
		};
		return klass;
	}
}

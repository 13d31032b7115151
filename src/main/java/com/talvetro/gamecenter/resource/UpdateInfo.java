/*
 * Registers UpdateInfo under its CLASS_NAME through getResourceClass. The new PropertyClass has a
 * factory for blank instances and no keyed accessors, so an instance holds no values.
 */
package com.talvetro.gamecenter.resource;

import com.talvetro.gc.property.Property;
import com.talvetro.gc.property.PropertyClass;

/**
 * 更新信息; 只注册, 无字段
 */
public class UpdateInfo extends Property {

	private static final long serialVersionUID = 6178694171733620096L;
	public static final String CLASS_NAME = "UpdateInfo";

	public static final PropertyClass getResourceClass() {
		PropertyClass klass = new PropertyClass(UpdateInfo.class, CLASS_NAME) {

			@Override
			public Property factory() {
				return new UpdateInfo();
			}
		};
		return klass;
	}
}

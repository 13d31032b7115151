/*
 * Registers DGCServiceConfig under its own name with a factory that returns an empty instance. No
 * keys are mapped, as the class declares no fields.
 */
package com.talvetro.gamecenter.resource;

import com.talvetro.gc.property.Property;
import com.talvetro.gc.property.PropertyClass;

/**
 * 后台服务配置; 只注册, 无字段
 */
public class DGCServiceConfig extends Property {

	private static final long serialVersionUID = -5897244559004008624L;
	public static final String CLASS_NAME = "DGCServiceConfig";

	public static final PropertyClass getResourceClass() {
		PropertyClass klass = new PropertyClass(DGCServiceConfig.class, CLASS_NAME) {

			@Override
			public Property factory() {
				return new DGCServiceConfig();
			}
		};
		return klass;
	}
}

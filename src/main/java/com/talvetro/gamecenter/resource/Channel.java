/*
 * Registers Channel under "Channel" with only a factory and no property mappings. Account holds a
 * Channel under its "channel" key.
 */
package com.talvetro.gamecenter.resource;

import com.talvetro.gc.property.Property;
import com.talvetro.gc.property.PropertyClass;

/**
 * 渠道信息; 只注册, 无字段
 */
public class Channel extends Property {

	private static final long serialVersionUID = 3358531395634645958L;
	public static final String CLASS_NAME = "Channel";

	public static final PropertyClass getResourceClass() {
		PropertyClass klass = new PropertyClass(Channel.class, CLASS_NAME) {

			@Override
			public Property factory() {
				return new Channel();
			}
		};
		return klass;
	}
}

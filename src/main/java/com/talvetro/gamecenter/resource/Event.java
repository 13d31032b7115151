/*
 * Registers the Event type under "Event". Its factory makes empty instances, and nothing is added
 * to its properties map.
 */
package com.talvetro.gamecenter.resource;

import com.talvetro.gc.property.Property;
import com.talvetro.gc.property.PropertyClass;

/**
 * 事件; 只注册, 无字段
 */
public class Event extends Property {

	private static final long serialVersionUID = -7870462491564563869L;
	public static final String CLASS_NAME = "Event";

	public static final PropertyClass getResourceClass() {
		PropertyClass klass = new PropertyClass(Event.class, CLASS_NAME) {

			@Override
			public Property factory() {
				return new Event();
			}
		};
		return klass;
	}
}

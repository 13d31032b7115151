/*
 * Registers the Apk type under "Apk" with a factory for empty instances. Its properties map stays
 * empty, since Apk has no fields.
 */
package com.talvetro.gamecenter.resource;

import com.talvetro.gc.property.Property;
import com.talvetro.gc.property.PropertyClass;

/**
 * 安装包信息; 只注册, 无字段
 */
public class Apk extends Property {

	private static final long serialVersionUID = -1946359739011981899L;
	public static final String CLASS_NAME = "Apk";

	public static final PropertyClass getResourceClass() {
		PropertyClass klass = new PropertyClass(Apk.class, CLASS_NAME) {

			@Override
			public Property factory() {
				return new Apk();
			}
		};
		return klass;
	}
}

/*
 * Registers PaymentLibraryUpdate under its CLASS_NAME. getPropertyClass returns a new
 * PropertyClass whose factory makes a blank instance, and it adds no keyed accessors, so an
 * instance carries no values.
 */
package com.talvetro.gamecenter.resource;

import com.talvetro.gc.property.Property;
import com.talvetro.gc.property.PropertyClass;

/**
 * 支付库更新信息; 只注册, 无字段
 */
public class PaymentLibraryUpdate extends Property {

	private static final long serialVersionUID = -2413631284243198582L;
	public static final String CLASS_NAME = "PaymentLibraryUpdate";

	public static final PropertyClass getPropertyClass() {
		PropertyClass klass = new PropertyClass(PaymentLibraryUpdate.class, CLASS_NAME) {

			@Override
			public Property factory() {
				return new PaymentLibraryUpdate();
			}
		};
		return klass;
	}
}

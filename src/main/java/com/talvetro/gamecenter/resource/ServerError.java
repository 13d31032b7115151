/*
 * Describes a server error reply to the property framework. getPropertyClass returns a new
 * PropertyClass with a factory for blank instances and one string accessor under "error", which
 * reads and writes the error field.
 */
package com.talvetro.gamecenter.resource;

import com.talvetro.gc.property.AbstractProperty;
import com.talvetro.gc.property.Property;
import com.talvetro.gc.property.PropertyClass;
import com.talvetro.gc.property.StringProperty;

import java.util.HashMap;

/**
 * 服务器返回的错误: {"error":"..."}
 */
public class ServerError extends Property {

	private static final long serialVersionUID = 8618226267572610101L;
	public static final String CLASS_NAME = "ServerError";
	private static final String KEY_ERROR = "error";

	/**
	 * 服务器的错误信息
	 */
	public String error;

	public static final PropertyClass getPropertyClass() {
		PropertyClass klass = new PropertyClass(ServerError.class, CLASS_NAME) {

			@Override
			public Property factory() {
				return new ServerError();
			}
		};

		HashMap<String, AbstractProperty> properties = klass.properties;
		// The accessor casts its target to ServerError, so using it on any other Property type
		// throws ClassCastException.
		properties.put(KEY_ERROR, new StringProperty(KEY_ERROR) {
			@Override
			public void set(Property obj, String val) {
				((ServerError) obj).error = val;
			}

			@Override
			public String get(Property obj) {
				return ((ServerError) obj).error;
			}
		});
		return klass;
	}
}

/*
 * Describes a product, its identifier and price, to the property framework. getResourceClass
 * returns a new PropertyClass with a factory for blank instances and accessors under "identifier"
 * and "price". The nested product accessor in PaymentResult is built from Product.class.
 */
package com.talvetro.gamecenter.resource;

import com.talvetro.gc.property.AbstractProperty;
import com.talvetro.gc.property.FloatProperty;
import com.talvetro.gc.property.Property;
import com.talvetro.gc.property.PropertyClass;
import com.talvetro.gc.property.StringProperty;

import java.util.HashMap;

/**
 * 商品
 */
public class Product extends Property {

	private static final long serialVersionUID = -5972548533707146832L;
	public static final String CLASS_NAME = "Product";
	private static final String KEY_IDENTIFIER = "identifier";
	private static final String KEY_PRICE = "price";

	/**
	 * 商品标识
	 */
	public String identifier;

	/**
	 * 价格
	 */
	public float price;

	public static final PropertyClass getResourceClass() {
		PropertyClass klass = new PropertyClass(Product.class, CLASS_NAME) {

			@Override
			public Property factory() {
				return new Product();
			}
		};

		HashMap<String, AbstractProperty> properties = klass.properties;
		properties.put(KEY_IDENTIFIER, new StringProperty(KEY_IDENTIFIER) {
			@Override
			public void set(Property obj, String val) {
				((Product) obj).identifier = val;
			}

			@Override
			public String get(Property obj) {
				return ((Product) obj).identifier;
			}
		});

		// The price is a float, so a value such as 6.99 is kept as the nearest float rather than
		// exactly.
		properties.put(KEY_PRICE, new FloatProperty(KEY_PRICE) {
			@Override
			public void set(Property obj, float val) {
				((Product) obj).price = val;
			}

			@Override
			public float get(Property obj) {
				return ((Product) obj).price;
			}
		});
		return klass;
	}
}

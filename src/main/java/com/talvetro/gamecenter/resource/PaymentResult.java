/*
 * Describes an order query result to the property framework. getResourceClass builds a new
 * PropertyClass that pairs the class with CLASS_NAME, adds a factory for blank instances and
 * stores four accessors under the string keys. A caller can create an instance through factory()
 * and then read or write product, status, paymethod and order_id by key. Each accessor casts its
 * target to PaymentResult, so handing it another Property type throws ClassCastException.
 */
package com.talvetro.gamecenter.resource;

import com.talvetro.gc.property.AbstractProperty;
import com.talvetro.gc.property.IntProperty;
import com.talvetro.gc.property.NestedProperty;
import com.talvetro.gc.property.Property;
import com.talvetro.gc.property.PropertyClass;
import com.talvetro.gc.property.StringProperty;

import java.util.HashMap;

/**
 * 查询订单返回的结果
 */
public class PaymentResult extends Property {

	private static final long serialVersionUID = -8227588294733715398L;
	public static final String CLASS_NAME = "PaymentResult";
	private static final String KEY_PRODUCT = "product";
	private static final String KEY_STATUS = "status";
	private static final String KEY_PAYMETHOD = "paymethod";
	private static final String KEY_ORDER_ID = "order_id";

	/**
	 * 购买的商品
	 */
	public Product product;

	/**
	 * 1 已支付, 2 支付中, 3 失败
	 */
	public int status;

	/**
	 * 支付方式
	 */
	public int paymethod;

	/**
	 * 订单号
	 */
	public String order_id;

	public static final PropertyClass getResourceClass() {
		PropertyClass klass = new PropertyClass(PaymentResult.class, CLASS_NAME) {

			@Override
			public Property factory() {
				return new PaymentResult();
			}
		};

		// The local names klass's own map, so entries added here travel with the returned klass.
		// Each call builds a fresh PropertyClass and fresh accessors.
		HashMap<String, AbstractProperty> properties = klass.properties;
		// Unlike the scalar accessors, this one is built from the Product class rather than a key.
		// Its set casts the value to Product, so a nested object of another type throws
		// ClassCastException.
		properties.put(KEY_PRODUCT, new NestedProperty(Product.class) {
			@Override
			public void set(Property obj, Property val) {
				((PaymentResult) obj).product = (Product) val;
			}

			@Override
			public Property get(Property obj) {
				return ((PaymentResult) obj).product;
			}
		});

		properties.put(KEY_STATUS, new IntProperty(KEY_STATUS) {
			@Override
			public void set(Property obj, int val) {
				((PaymentResult) obj).status = val;
			}

			@Override
			public int get(Property obj) {
				return ((PaymentResult) obj).status;
			}
		});

		properties.put(KEY_PAYMETHOD, new IntProperty(KEY_PAYMETHOD) {
			@Override
			public void set(Property obj, int val) {
				((PaymentResult) obj).paymethod = val;
			}

			@Override
			public int get(Property obj) {
				return ((PaymentResult) obj).paymethod;
			}
		});

		properties.put(KEY_ORDER_ID, new StringProperty(KEY_ORDER_ID) {
			@Override
			public void set(Property obj, String val) {
				((PaymentResult) obj).order_id = val;
			}

			@Override
			public String get(Property obj) {
				return ((PaymentResult) obj).order_id;
			}
		});
		return klass;
	}
}

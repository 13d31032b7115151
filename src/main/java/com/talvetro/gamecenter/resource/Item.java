/*
 * A purchasable item that wraps one Product. getResourceClass maps the "product" key to a nested
 * Product. PaymentAPI.findItemByIdentifier matches items on product.identifier. toPayableProduct
 * copies the product into the form that the game's PaymentDelegate receives.
 */
package com.talvetro.gamecenter.resource;

import com.talvetro.gamecenter.payment.PayableProduct;
import com.talvetro.gc.property.AbstractProperty;
import com.talvetro.gc.property.NestedProperty;
import com.talvetro.gc.property.Property;
import com.talvetro.gc.property.PropertyClass;

import java.util.HashMap;

/**
 * 游戏的可购买项
 */
public class Item extends Property {

	private static final long serialVersionUID = -155772576793444009L;
	public static final String CLASS_NAME = "Item";
	private static final String KEY_PRODUCT = "product";

	/**
	 * 对应的商品
	 */
	public Product product;

	/**
	 * The product as the game's payment delegate sees it.
	 */
	public PayableProduct toPayableProduct() {
		// product must be set first, because a null product throws NullPointerException here. The
		// identifier and price are copied into a new PayableProduct.
		return new PayableProduct(product.identifier, product.price);
	}

	public static final PropertyClass getResourceClass() {
		PropertyClass klass = new PropertyClass(Item.class, CLASS_NAME) {

			@Override
			public Property factory() {
				return new Item();
			}
		};

		HashMap<String, AbstractProperty> properties = klass.properties;
		properties.put(KEY_PRODUCT, new NestedProperty(Product.class) {
			@Override
			public void set(Property obj, Property val) {
				((Item) obj).product = (Product) val;
			}

			@Override
			public Property get(Property obj) {
				return ((Item) obj).product;
			}
		});
		return klass;
	}
}

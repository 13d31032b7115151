package com.talvetro.gamecenter.payment;

/**
 * A product as the game's payment delegate is told of it.
 */
public class PayableProduct {

	public final String identifier;
	public final float price;

	public PayableProduct(String identifier, float price) {
		this.identifier = identifier;
		this.price = price;
	}
}

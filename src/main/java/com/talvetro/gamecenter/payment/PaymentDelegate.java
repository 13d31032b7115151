package com.talvetro.gamecenter.payment;

/**
 * The game's listener for its pending orders, handed in with PaymentAPI.setDelegate.
 */
public interface PaymentDelegate {

	public void onProductPurchased(PayableProduct product);

	public void onProductPurchaseFailed(PayableProduct product, PaymentError error);
}

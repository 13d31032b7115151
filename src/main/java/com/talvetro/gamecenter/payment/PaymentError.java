package com.talvetro.gamecenter.payment;

/**
 * Why a purchase failed.
 */
public class PaymentError {

	public final int code;

	public PaymentError(int code) {
		this.code = code;
	}
}

/*
 * Stand-in for the maker's analytics SDK, which is not available to this project. It sends
 * nothing anywhere: it only keeps what it is told in public static fields, so tests can read it.
 */
package com.talvetro.analysis;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SkyNetAgent {

	/** The last user id given to setUserId, null before any. */
	public static volatile String userId;

	/** Every onPurchased call, oldest first. */
	public static final List<Purchase> purchases = Collections
			.synchronizedList(new ArrayList<Purchase>());

	public static void setUserId(String id) {
		userId = id;
	}

	public static void onPurchased(String identifier, float price, String paymethod) {
		purchases.add(new Purchase(identifier, price, paymethod));
	}

	/** One reported purchase. */
	public static class Purchase {
		public final String identifier;
		public final float price;
		public final String paymethod;

		public Purchase(String identifier, float price, String paymethod) {
			this.identifier = identifier;
			this.price = price;
			this.paymethod = paymethod;
		}

		@Override
		public String toString() {
			return identifier + "," + price + "," + paymethod;
		}
	}
}

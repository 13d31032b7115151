package com.talvetro.gamecenter.payment;

import android.content.Context;
import android.text.TextUtils;

import com.talvetro.gamecenter.resource.Item;
import com.talvetro.gamecenter.resource.Payment;
import com.talvetro.gamecenter.utils.LogUtil;
import com.talvetro.gc.request.JsonRequest;

import java.util.ArrayList;
import java.util.List;

/**
 * The game's products and its pending purchase orders. Orders are kept in memory only; LoginMode
 * polls them after a login.
 */
public class PaymentAPI {

	private static final String TAG = "PaymentAPI";

	private static PaymentAPI sInstance;

	private final List<Payment> mRequests = new ArrayList<Payment>();
	private List<Item> mProducts;
	private PaymentDelegate mDelegate;

	/**
	 * The context is not kept: nothing here is stored on the device.
	 */
	public static synchronized PaymentAPI getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new PaymentAPI();
		}
		return sInstance;
	}

	/**
	 * Fetches the game's products; the list is replaced only by a successful answer.
	 */
	public void syncProductsInternal() {
		new JsonRequest() {

			@Override
			public int getParserType() {
				return 120;
			}

			@Override
			public String getPath() {
				return "payment/items";
			}

			@SuppressWarnings("unchecked")
			@Override
			public void onSuccess(Object data) {
				if (data instanceof List) {
					mProducts = (List<Item>) data;
				}
			}

			@Override
			public void onFail(String error) {
				LogUtil.e(TAG, "sync products failed: " + error);
			}
		}.makeRequest();
	}

	/**
	 * The products of the last sync, null before one succeeded.
	 */
	public List<Item> productsList() {
		return mProducts;
	}

	/**
	 * The item whose product has this identifier, or null.
	 */
	public Item findItemByIdentifier(String identifier) {
		List<Item> products = mProducts;
		if (products == null || identifier == null) {
			return null;
		}
		for (Item item : products) {
			if (item.product != null && identifier.equals(item.product.identifier)) {
				return item;
			}
		}
		return null;
	}

	public PaymentDelegate getDelegate() {
		return mDelegate;
	}

	/**
	 * The game's listener for the outcome of its pending orders.
	 */
	public void setDelegate(PaymentDelegate delegate) {
		mDelegate = delegate;
	}

	/**
	 * Records an order the game has placed, to be checked at the next poll.
	 */
	public synchronized void addPurchaseRequest(String orderId) {
		Payment payment = new Payment();
		payment.order_id = orderId;
		mRequests.add(payment);
	}

	/**
	 * A copy of the pending orders, oldest first.
	 */
	public synchronized List<Payment> purcharseRequests() {
		return new ArrayList<Payment>(mRequests);
	}

	public synchronized void removePurchaseRequest(String order_id) {
		for (int i = mRequests.size() - 1; i >= 0; i--) {
			if (TextUtils.equals(mRequests.get(i).order_id, order_id)) {
				mRequests.remove(i);
			}
		}
	}
}

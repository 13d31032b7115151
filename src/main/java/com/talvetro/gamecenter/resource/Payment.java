/*
 * A pending purchase order, known only by its order_id. PaymentAPI keeps these as its pending
 * orders. checkOrder sends their ids, joined with commas, in one POST to "payment/checkorder", and
 * gives a successful answer to the callback as a List of PaymentResult, whatever shape the parsed
 * data takes. getResourceClass maps "order_id" to the field.
 */
package com.talvetro.gamecenter.resource;

import android.text.TextUtils;

import com.talvetro.gc.property.AbstractProperty;
import com.talvetro.gc.property.Property;
import com.talvetro.gc.property.PropertyClass;
import com.talvetro.gc.property.StringProperty;
import com.talvetro.gc.request.JsonRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * 待确认的购买订单
 */
public class Payment extends Property {

	private static final long serialVersionUID = 5286144091831833417L;
	public static final String CLASS_NAME = "Payment";
	private static final String KEY_ORDER_ID = "order_id";

	/**
	 * 订单号
	 */
	public String order_id;

	public interface CheckOrderCallback {
		public void onSuccess(List<PaymentResult> results);

		public void onFail(String reason);
	}

	/**
	 * Asks "payment/checkorder" for the state of the given orders. The answer is given as a list,
	 * empty when the server names no order (e.g. "{}"). cb may be null.
	 */
	public static final void checkOrder(final List<Payment> orders, final CheckOrderCallback cb) {
		// The ids are collected when checkOrder is called, so later changes to the orders list do
		// not change what is sent.
		final List<String> orderIds = new ArrayList<String>();
		for (Payment order : orders) {
			orderIds.add(order.order_id);
		}
		new JsonRequest() {

			@Override
			public int getParserType() {
				return 123;
			}

			@Override
			public String getPath() {
				return "payment/checkorder";
			}

			@Override
			public String getMethod() {
				return "POST";
			}

			@Override
			public HashMap<String, String> getData() {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("order_ids", TextUtils.join(",", orderIds));
				return map;
			}

			@Override
			public void onFail(String reason) {
				if (cb != null) {
					cb.onFail(reason);
				}
			}

			@SuppressWarnings("unchecked")
			@Override
			public void onSuccess(Object data) {
				if (cb == null) {
					return;
				}
				List<PaymentResult> results;
				// There are three cases. A list is passed on as is. A single PaymentResult with an
				// order_id becomes a one-element list. Anything else becomes an empty list,
				// including a result with no order_id, such as one parsed from "{}".
				if (data instanceof List) {
					results = (List<PaymentResult>) data;
				} else if (data instanceof PaymentResult && ((PaymentResult) data).order_id != null) {
					// singletonList cannot be changed, so the callback must not add to or remove
					// from results.
					results = Collections.singletonList((PaymentResult) data);
				} else {
					results = new ArrayList<PaymentResult>();
				}
				cb.onSuccess(results);
			}

		}.makeRequest();
	}

	public static final PropertyClass getResourceClass() {
		PropertyClass klass = new PropertyClass(Payment.class, CLASS_NAME) {

			@Override
			public Property factory() {
				return new Payment();
			}
		};

		HashMap<String, AbstractProperty> properties = klass.properties;
		// The only mapping: order_id is all this type carries to and from the server.
		properties.put(KEY_ORDER_ID, new StringProperty(KEY_ORDER_ID) {
			@Override
			public void set(Property obj, String val) {
				((Payment) obj).order_id = val;
			}

			@Override
			public String get(Property obj) {
				return ((Payment) obj).order_id;
			}
		});
		return klass;
	}
}

/*
 * The ad data returned at login: currentAd, the id of the ad to show now ("-1" for none), and the
 * list of ads. getResourceClass maps "currentAd" with a StringProperty and "ads" with an
 * ArrayProperty of Ad. AdSupport.showAd looks currentAd up in that list by id.
 */
package com.talvetro.gamecenter.resource;

import com.talvetro.gc.property.AbstractProperty;
import com.talvetro.gc.property.ArrayProperty;
import com.talvetro.gc.property.Property;
import com.talvetro.gc.property.PropertyClass;
import com.talvetro.gc.property.StringProperty;

import java.util.HashMap;
import java.util.List;

/**
 * 登录时返回的广告信息
 */
public class Ads extends Property {

	private static final long serialVersionUID = 7182495619375473358L;
	public static final String CLASS_NAME = "Ads";
	private static final String KEY_CURRENT_AD = "currentAd";
	private static final String KEY_ADS = "ads";

	/**
	 * 当前要展示的广告id, "-1"表示没有
	 */
	public String currentAd;

	/**
	 * 广告列表
	 */
	public List<Ad> ads;

	public static final PropertyClass getResourceClass() {
		PropertyClass klass = new PropertyClass(Ads.class, CLASS_NAME) {

			@Override
			public Property factory() {
				return new Ads();
			}
		};

		HashMap<String, AbstractProperty> properties = klass.properties;
		properties.put(KEY_CURRENT_AD, new StringProperty(KEY_CURRENT_AD) {
			@Override
			public void set(Property obj, String val) {
				((Ads) obj).currentAd = val;
			}

			@Override
			public String get(Property obj) {
				return ((Ads) obj).currentAd;
			}
		});

		// The cast to List<Ad> is unchecked. The elements are Ad objects only if
		// ArrayProperty(Ad.class) made them so; otherwise AdSupport's for-each over Ad throws
		// ClassCastException.
		properties.put(KEY_ADS, new ArrayProperty(Ad.class) {
			@SuppressWarnings("unchecked")
			@Override
			public void set(Property obj, List<?> vals) {
				((Ads) obj).ads = (List<Ad>) vals;
			}

			@Override
			public List<?> get(Property obj) {
				return ((Ads) obj).ads;
			}
		});
		return klass;
	}
}

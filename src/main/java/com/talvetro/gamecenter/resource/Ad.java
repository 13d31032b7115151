/*
 * One ad: its id, display name, apk download url and apk size in bytes. getResourceClass registers
 * it under "Ad" and maps the four keys, three through StringProperty and size through IntProperty.
 * AdSupport.showAd compares id with Ads.currentAd. Its download button then passes name, url and
 * size to DownloadThread.
 */
package com.talvetro.gamecenter.resource;

import com.talvetro.gc.property.AbstractProperty;
import com.talvetro.gc.property.IntProperty;
import com.talvetro.gc.property.Property;
import com.talvetro.gc.property.PropertyClass;
import com.talvetro.gc.property.StringProperty;

import java.util.HashMap;

/**
 * 广告
 */
public class Ad extends Property {

	private static final long serialVersionUID = 6536343225446894395L;
	public static final String CLASS_NAME = "Ad";
	private static final String KEY_ID = "id";
	private static final String KEY_NAME = "name";
	private static final String KEY_URL = "url";
	private static final String KEY_SIZE = "size";

	/**
	 * 广告id
	 */
	public String id;

	/**
	 * 名称
	 */
	public String name;

	/**
	 * apk下载的url
	 */
	public String url;

	/**
	 * apk大小, 字节
	 */
	public int size;

	/**
	 * A new PropertyClass is made on each call, and factory() returns an empty Ad.
	 */
	public static final PropertyClass getResourceClass() {
		PropertyClass klass = new PropertyClass(Ad.class, CLASS_NAME) {

			@Override
			public Property factory() {
				return new Ad();
			}
		};

		HashMap<String, AbstractProperty> properties = klass.properties;
		properties.put(KEY_ID, new StringProperty(KEY_ID) {
			@Override
			public void set(Property obj, String val) {
				((Ad) obj).id = val;
			}

			@Override
			public String get(Property obj) {
				return ((Ad) obj).id;
			}
		});

		properties.put(KEY_NAME, new StringProperty(KEY_NAME) {
			@Override
			public void set(Property obj, String val) {
				((Ad) obj).name = val;
			}

			@Override
			public String get(Property obj) {
				return ((Ad) obj).name;
			}
		});

		properties.put(KEY_URL, new StringProperty(KEY_URL) {
			@Override
			public void set(Property obj, String val) {
				((Ad) obj).url = val;
			}

			@Override
			public String get(Property obj) {
				return ((Ad) obj).url;
			}
		});

		// size is an int, so it holds at most Integer.MAX_VALUE bytes (about 2 GB). A new Ad holds
		// 0 until this setter runs.
		properties.put(KEY_SIZE, new IntProperty(KEY_SIZE) {
			@Override
			public void set(Property obj, int val) {
				((Ad) obj).size = val;
			}

			@Override
			public int get(Property obj) {
				return ((Ad) obj).size;
			}
		});
		return klass;
	}
}

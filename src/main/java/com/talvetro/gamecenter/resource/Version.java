/*
 * Holds the answer to a version check: the next version string, a download url, and whether the
 * caller is already latest and whether the upgrade is forced. getVersion sends the given version
 * to the "version/checkresource" path as a JsonRequest and passes a failure reason, or the parsed
 * object cast to Version, to the callback. getResourceClass builds a descriptor named by
 * CLASS_NAME whose factory makes empty Version objects and whose properties map links each JSON
 * key to a setter and getter on the matching field.
 */
package com.talvetro.gamecenter.resource;

import com.talvetro.gc.property.AbstractProperty;
import com.talvetro.gc.property.BooleanProperty;
import com.talvetro.gc.property.Property;
import com.talvetro.gc.property.PropertyClass;
import com.talvetro.gc.property.StringProperty;
import com.talvetro.gc.request.JsonRequest;

import java.util.HashMap;
import java.util.List;

/**
 * 
 * DGC版本检测返回对象
 * 
 */
public class Version extends Property {

	private static final long serialVersionUID = 6129430871545492866L;
	public static final String CLASS_NAME = "Version";
	/**
	 * Each key is the JSON name that getResourceClass maps onto the field of the same name.
	 */
	private static final String KEY_NEXT_VERSION = "next_version";
	private static final String KEY_URL = "url";
	private static final String KEY_IS_LATEST = "is_latest";
	private static final String KEY_IS_FORCE = "is_force";

	/**
	 * 下个版本号
	 */
	public String next_version;

	/**
	 * 新版本下载的url
	 */
	public String url;
	
	/**
	 * 是否是最新版本
	 */
	public boolean is_latest;
	
	/**
	 * 是否强制升级
	 */
	public boolean is_force;

	public interface VersionCallback extends RequestCallback {
		public void onSuccess(final Version result);
	}

	public interface ListCallback extends RequestCallback {
		public void onSuccess(final List<Version> result);
	}
	
	/**
	 * A null cb is allowed and simply drops the result; a null version is still put into the map,
	 * since HashMap accepts null values.
	 */
	public static final void getVersion(final String version, final VersionCallback cb){
		new JsonRequest(){

			@Override
			public int getParserType() {
				return 130;
			}

			@Override
			public String getPath() {
				return "version/checkresource";
			}
			
			@Override
			public HashMap<String, String> getData() {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("version", version);
				return map;
			}

			@Override
			public void onFail(String reason) {
				if (cb != null){
					cb.onFail(reason);
				}
			}

			@Override
			public void onSuccess(Object data) {
				if (cb != null){
					// The cast expects the parser to have produced a Version; any other non-null
					// type throws ClassCastException here.
					cb.onSuccess((Version) data);
				}
			}
			
		}.makeRequest();
	}
	
	public static final PropertyClass getResourceClass() {
		PropertyClass version = new PropertyClass(Version.class, CLASS_NAME) {

			@Override
			public Property factory() {
				return new Version();
			}
		};

		// The descriptor's own map is filled in place, so the returned object carries all four
		// entries.
		HashMap<String, AbstractProperty> properties = version.properties;
		properties.put(KEY_NEXT_VERSION, new StringProperty(KEY_NEXT_VERSION) {
			@Override
			public void set(Property obj, String val) {
				((Version) obj).next_version = val;
			}

			@Override
			public String get(Property obj) {
				return ((Version) obj).next_version;
			}
		});

		properties.put(KEY_URL, new StringProperty(KEY_URL) {
			@Override
			public void set(Property obj, String val) {
				((Version) obj).url = val;
			}

			@Override
			public String get(Property obj) {
				return ((Version) obj).url;
			}
		});
		
		// The boolean fields stay false and the string fields null until a setter here is called
		// for them.
		properties.put(KEY_IS_LATEST, new BooleanProperty(KEY_IS_LATEST) {
			@Override
			public void set(Property obj, boolean val) {
				((Version) obj).is_latest = val;
			}
			
			@Override
			public boolean get(Property obj) {
				return ((Version)obj).is_latest;
			}
		});
		
		properties.put(KEY_IS_FORCE, new BooleanProperty(KEY_IS_FORCE) {
			@Override
			public void set(Property obj, boolean val) {
				((Version) obj).is_force = val;
			}
			
			@Override
			public boolean get(Property obj) {
				return ((Version)obj).is_force;
			}
		});
				
		return version;
	}
}

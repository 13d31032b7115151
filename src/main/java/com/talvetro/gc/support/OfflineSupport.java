/*
 * Keeps a list of order IDs that still have to be reported to the server, stored encrypted one per
 * line in a private app file. The static initializer loads that file once, when the class is first
 * used. addOfflineSupport appends an ID and rewrites the whole file. lauch posts each stored ID to
 * the payment callback path, and once a reply containing "true" arrives it removes that ID and
 * rewrites the file. Both writers lock on the class object.
 */
package com.talvetro.gc.support;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.talvetro.gamecenter.config.Configuration;
import com.talvetro.gamecenter.utils.CryptUtils;
import com.talvetro.gc.DGCInternal;
import com.talvetro.gc.request.DataRequest;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;

public class OfflineSupport {

	private static final String FILE = "OfflineSupport";
	private static final String TAG = "OfflineSupport";

	/**
	 * The same instance decrypts in load and encrypts in save, so the on-disk lines can only be
	 * read back through this same setup.
	 */
	private static CryptUtils sCryptUtils = new CryptUtils("supports");

	/**
	 * In-memory mirror of the file. Duplicates are allowed, and ArrayList.remove(Object) drops
	 * only the first match.
	 */
	private static ArrayList<String> sOrderIdList = new ArrayList<String>();

	static {
		// Runs on first use of the class, so DGCInternal must already hold an application context
		// by then.
		load();
	}

	private static void load() {
		sOrderIdList.clear();
		FileInputStream fis = null;
		BufferedReader br = null;
		try {
			// On first run the file is absent, so openFileInput throws FileNotFoundException,
			// which is an IOException; it is swallowed and the list stays empty.
			fis = DGCInternal.getInstance().getApplicationConext()
					.openFileInput(FILE);
			br = new BufferedReader(new InputStreamReader(fis), 128);
			String in;
			while ((in = br.readLine()) != null) {
				in = sCryptUtils.decrypt(in);
				sOrderIdList.add(in);
			}
		} catch (IOException e) {
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
				}
			}
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
				}
			}
		}
	}

	private static void save() {
		FileOutputStream fos = null;
		BufferedWriter bw = null;
		try {
			// MODE_PRIVATE truncates the file, so every save writes the whole list and a
			// successful save leaves the file equal to the list.
			fos = DGCInternal.getInstance().getApplicationConext()
					.openFileOutput(FILE, Context.MODE_PRIVATE);
			bw = new BufferedWriter(new OutputStreamWriter(fos), 128);
			for (String orderId : sOrderIdList) {
				bw.write(sCryptUtils.encrypt(orderId));
				bw.write("\n");
			}
			bw.flush();
		} catch (IOException ex) {
			Log.e(TAG, ex.getMessage());
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
				}
			}
			if (bw != null) {
				try {
					bw.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Null or empty IDs are ignored, so no save happens for them.
	 */
	private static void remove(String orderId) {
		if (!TextUtils.isEmpty(orderId)) {
			sOrderIdList.remove(orderId);
			save();
		}
	}

	/**
	 * No duplicate check, so adding the same ID twice stores it twice.
	 */
	public static void addOfflineSupport(String orderId) {
		synchronized (OfflineSupport.class) {
			if (!TextUtils.isEmpty(orderId)) {
				sOrderIdList.add(orderId);
				save();
			}
		}
	}

	/**
	 * Each ID gets its own request. A failed request leaves its ID stored for the next call.
	 */
	public static void lauch() {
		for (final String orderId : sOrderIdList) {
			new DataRequest() {

				@Override
				public String getPath() {
					return "paymentcallback/sdk";
				}

				@Override
				public String getMethod() {
					return "POST";
				}

				@Override
				public HashMap<String, String> getData() {
					HashMap<String, String> data = new HashMap<String, String>();
					data.put("order_id", orderId);
					return data;
				}

				@Override
				public void onFail(String msg) {
					if (Configuration.DEBUG_VERSION) {
						Log.w(TAG, "failed, response is " + getResponse());
					}
				}

				@Override
				public void onSuccess(String data) {
					if (Configuration.DEBUG_VERSION) {
						Log.i(TAG, "send order " + orderId + ", response is "
								+ data);
					}
					// This is a substring test, so any reply body containing "true" anywhere
					// counts as acknowledged.
					if (data.contains("true")) {
						synchronized (OfflineSupport.class) {
							OfflineSupport.remove(orderId);
						}
					}
				}
			}.makeRequest();
		}
	}
}

package com.talvetro.gamecenter.utils;

import java.util.Arrays;

/**
 * DES/ECB encryption of the offline store's values, one line of Base64 text out. ECB keeps the
 * output the same for the same input, which OffLineDB's lookups by ciphertext rely on.
 */
public class DesUtils extends CryptUtils {

	private static final String KEY_SEED = "offline";
	private static DesUtils sInstance;

	private DesUtils() {
		super("DES", Arrays.copyOf(md5(KEY_SEED), 8));
	}

	public static synchronized DesUtils getInstance() {
		if (sInstance == null) {
			sInstance = new DesUtils();
		}
		return sInstance;
	}

	/**
	 * Encrypts the float's string form, so Float.parseFloat(decrypt(..)) gives it back.
	 */
	public String encrypt(float value) {
		return encrypt(String.valueOf(value));
	}
}

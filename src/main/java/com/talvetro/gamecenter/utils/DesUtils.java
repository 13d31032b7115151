package com.talvetro.gamecenter.utils;

import android.util.Base64;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * DES/ECB encryption of the offline store's values, one line of Base64 text out. ECB keeps the
 * output the same for the same input, which OffLineDB's lookups by ciphertext rely on.
 */
public class DesUtils {

	private static final String TRANSFORMATION = "DES/ECB/PKCS5Padding";
	private static final String KEY_SEED = "offline";
	private static DesUtils sInstance;
	private final SecretKeySpec mKey;

	private DesUtils() {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(
					KEY_SEED.getBytes("UTF-8"));
			byte[] keyBytes = new byte[8];
			System.arraycopy(digest, 0, keyBytes, 0, keyBytes.length);
			mKey = new SecretKeySpec(keyBytes, "DES");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static synchronized DesUtils getInstance() {
		if (sInstance == null) {
			sInstance = new DesUtils();
		}
		return sInstance;
	}

	/**
	 * Returns null for null input or when encryption fails.
	 */
	public String encrypt(String plain) {
		if (plain == null) {
			return null;
		}
		try {
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, mKey);
			return Base64.encodeToString(cipher.doFinal(plain.getBytes("UTF-8")),
					Base64.NO_WRAP);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Encrypts the float's string form, so Float.parseFloat(decrypt(..)) gives it back.
	 */
	public String encrypt(float value) {
		return encrypt(String.valueOf(value));
	}

	/**
	 * Returns null for null input or input that is not this class's ciphertext.
	 */
	public String decrypt(String encrypted) {
		if (encrypted == null) {
			return null;
		}
		try {
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, mKey);
			byte[] plain = cipher.doFinal(Base64.decode(encrypted.trim(), Base64.NO_WRAP));
			return new String(plain, "UTF-8");
		} catch (Exception e) {
			return null;
		}
	}
}

package com.talvetro.gamecenter.utils;

import android.util.Base64;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/ECB encryption with a key derived (MD5) from the given string (null counts as "").
 * ECB keeps the output the same for the same input, so stored values can be looked up by their
 * ciphertext. The output is one line of Base64 text.
 */
public class CryptUtils {

	private final String mTransformation;
	private final SecretKeySpec mKey;

	public CryptUtils(String key) {
		this("AES", md5(key == null ? "" : key));
	}

	/**
	 * algorithm/ECB/PKCS5Padding with the given key bytes.
	 */
	protected CryptUtils(String algorithm, byte[] key) {
		mTransformation = algorithm + "/ECB/PKCS5Padding";
		mKey = new SecretKeySpec(key, algorithm);
	}

	protected static byte[] md5(String seed) {
		try {
			return MessageDigest.getInstance("MD5").digest(seed.getBytes("UTF-8"));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Returns null for null input or when encryption fails.
	 */
	public String encrypt(String plain) {
		if (plain == null) {
			return null;
		}
		try {
			Cipher cipher = Cipher.getInstance(mTransformation);
			cipher.init(Cipher.ENCRYPT_MODE, mKey);
			return Base64.encodeToString(cipher.doFinal(plain.getBytes("UTF-8")),
					Base64.NO_WRAP);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Returns null for null input or input that is not this key's ciphertext.
	 */
	public String decrypt(String encrypted) {
		if (encrypted == null) {
			return null;
		}
		try {
			Cipher cipher = Cipher.getInstance(mTransformation);
			cipher.init(Cipher.DECRYPT_MODE, mKey);
			byte[] plain = cipher.doFinal(Base64.decode(encrypted.trim(), Base64.NO_WRAP));
			return new String(plain, "UTF-8");
		} catch (Exception e) {
			return null;
		}
	}
}

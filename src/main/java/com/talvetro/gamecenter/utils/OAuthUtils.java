package com.talvetro.gamecenter.utils;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * OAuth 1.0 (RFC 5849) helpers: timestamp, nonce, HMAC-SHA1 signature and the Authorization
 * header. Parameters whose value is null are left out of both the signature and the header.
 */
public class OAuthUtils {

	private static final SecureRandom sRandom = new SecureRandom();

	/**
	 * Seconds since the epoch.
	 */
	public String generateTimestamp() {
		return String.valueOf(System.currentTimeMillis() / 1000);
	}

	/**
	 * 32 random hex digits.
	 */
	public String generateNonce() {
		byte[] bytes = new byte[16];
		sRandom.nextBytes(bytes);
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}

	/**
	 * The Base64 HMAC-SHA1 signature of the request. The base string is METHOD, the base URL
	 * (no query, lower-case scheme and host, default port dropped) and the sorted parameters,
	 * which are params plus the URL's query parameters. The key is consumerSecret&tokenSecret,
	 * with an empty tokenSecret when it is null.
	 */
	public String sign(String method, String url, HashMap<String, String> params,
			String consumerSecret, String tokenSecret)
			throws GeneralSecurityException, URISyntaxException {
		URI uri = new URI(url);
		List<String[]> pairs = new ArrayList<String[]>();
		if (params != null) {
			for (Map.Entry<String, String> entry : params.entrySet()) {
				addPair(pairs, entry.getKey(), entry.getValue());
			}
		}
		String query = uri.getRawQuery();
		if (query != null && query.length() > 0) {
			for (String part : query.split("&")) {
				if (part.length() == 0) {
					continue;
				}
				int eq = part.indexOf('=');
				String name = eq < 0 ? part : part.substring(0, eq);
				String value = eq < 0 ? "" : part.substring(eq + 1);
				addPair(pairs, formDecode(name), formDecode(value));
			}
		}
		Collections.sort(pairs, new Comparator<String[]>() {
			public int compare(String[] a, String[] b) {
				int c = a[0].compareTo(b[0]);
				return c != 0 ? c : a[1].compareTo(b[1]);
			}
		});
		StringBuilder normalized = new StringBuilder();
		for (String[] pair : pairs) {
			if (normalized.length() > 0) {
				normalized.append('&');
			}
			normalized.append(pair[0]).append('=').append(pair[1]);
		}

		String baseString = method.toUpperCase(Locale.US) + "&"
				+ percentEncode(baseUrl(uri)) + "&"
				+ percentEncode(normalized.toString());
		String key = percentEncode(consumerSecret) + "&"
				+ percentEncode(tokenSecret == null ? "" : tokenSecret);

		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(utf8(key), "HmacSHA1"));
		return Base64.encodeToString(mac.doFinal(utf8(baseString)), Base64.NO_WRAP);
	}

	/**
	 * kvs alternates names and values: {@code OAuth k="v", k2="v2"} with percent-encoded names
	 * and values.
	 */
	public static String prepareOAuthHeader(String[] kvs) {
		StringBuilder sb = new StringBuilder("OAuth ");
		boolean first = true;
		for (int i = 0; i + 1 < kvs.length; i += 2) {
			if (kvs[i] == null || kvs[i + 1] == null) {
				continue;
			}
			if (!first) {
				sb.append(", ");
			}
			first = false;
			sb.append(percentEncode(kvs[i])).append("=\"")
					.append(percentEncode(kvs[i + 1])).append('"');
		}
		return sb.toString();
	}

	/**
	 * RFC 3986 encoding: only unreserved characters stay, a space becomes %20.
	 */
	private static String percentEncode(String s) {
		if (s == null) {
			return "";
		}
		try {
			return URLEncoder.encode(s, "UTF-8").replace("+", "%20")
					.replace("*", "%2A").replace("%7E", "~");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void addPair(List<String[]> pairs, String name, String value) {
		if (name == null || value == null || "oauth_signature".equals(name)) {
			return;
		}
		pairs.add(new String[] { percentEncode(name), percentEncode(value) });
	}

	private static String baseUrl(URI uri) {
		String scheme = uri.getScheme().toLowerCase(Locale.US);
		String host = uri.getHost().toLowerCase(Locale.US);
		int port = uri.getPort();
		StringBuilder sb = new StringBuilder(scheme).append("://").append(host);
		if (port != -1 && !(("http".equals(scheme) && port == 80)
				|| ("https".equals(scheme) && port == 443))) {
			sb.append(':').append(port);
		}
		String path = uri.getRawPath();
		sb.append(path == null || path.length() == 0 ? "/" : path);
		return sb.toString();
	}

	private static String formDecode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	private static byte[] utf8(String s) {
		try {
			return s.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}

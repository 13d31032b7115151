package com.talvetro.gamecenter.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.talvetro.gamecenter.config.StringConstant;

/**
 * Helpers that need a Context: permissions, network type, dialing and mail.
 */
public class ContextUtil {

	public static boolean checkPermission(Context context, String permission) {
		return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * "wifi" on a wifi network, else the mobile network's APN (its extra info) or, when that is
	 * missing, its type name. Null when there is no active network.
	 */
	@SuppressWarnings("deprecation")
	public static String getAPNName(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return null;
		}
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info == null) {
			return null;
		}
		if (info.getType() == ConnectivityManager.TYPE_WIFI) {
			return "wifi";
		}
		String extra = info.getExtraInfo();
		return extra != null ? extra : info.getTypeName();
	}

	/**
	 * Opens the dialer with the number filled in; the user places the call.
	 */
	public static void call(Context context, String number) {
		Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number));
		context.startActivity(intent);
	}

	/**
	 * Lets the user pick a mail app for a message to the given address. A null body adds no text.
	 */
	public static void startSendEmail(Context context, String subject, String to,
			String body) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("message/rfc822");
		intent.putExtra(Intent.EXTRA_EMAIL, new String[] { to });
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		if (body != null) {
			intent.putExtra(Intent.EXTRA_TEXT, body);
		}
		context.startActivity(Intent.createChooser(intent, StringConstant.CHOSE_EMAIL_SEND_MSG));
	}
}

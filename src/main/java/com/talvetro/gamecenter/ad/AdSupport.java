package com.talvetro.gamecenter.ad;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.widget.Toast;

import com.talvetro.gamecenter.config.StringConstant;
import com.talvetro.gamecenter.resource.Ad;
import com.talvetro.gamecenter.resource.Ads;
import com.talvetro.tools.download.DownloadThread;

/**
 * Shows the current ad after login; its download button fetches the ad's apk.
 */
public class AdSupport {

	/** External-storage folder that DownloadThread saves ad apks in. */
	public static final String AD_PATH = Environment.getExternalStorageDirectory() + "/.skynet/ad/";

	/**
	 * Shows the ad named by ads.currentAd on the activity; nothing when there is none ("-1").
	 */
	public static void showAd(Activity activity, Ads ads) {
		if (activity == null || activity.isFinishing() || ads == null || ads.ads == null
				|| "-1".equals(ads.currentAd)) {
			return;
		}
		for (Ad ad : ads.ads) {
			if (ad.id != null && ad.id.equals(ads.currentAd)) {
				show(activity, ad);
				return;
			}
		}
	}

	private static void show(Activity activity, final Ad ad) {
		final Context context = activity.getApplicationContext();
		new AlertDialog.Builder(activity).setTitle(ad.name)
				.setPositiveButton(StringConstant.DOWNLOAD, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Toast.makeText(context, String.format(StringConstant.AD_CLICK_TOAST, ad.name),
								Toast.LENGTH_SHORT).show();
						new DownloadThread(context, ad.url, ad.name, ad.size).start();
					}
				})
				.setNegativeButton(StringConstant.CANCEL, null).show();
	}
}

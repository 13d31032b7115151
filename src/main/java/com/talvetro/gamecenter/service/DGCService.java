package com.talvetro.gamecenter.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

import com.talvetro.gamecenter.config.Configuration;
import com.talvetro.gamecenter.config.StringConstant;

/**
 * Background service, started after boot and then once a day by DGCAlarm: reminds a player who
 * has not come back to the game for a week, then stops.
 */
public class DGCService extends Service {
	/** Keys that DGCInternal.updateServiceLastUser writes in Configuration.DGC_BASIC_CONFIG. */
	private static final String KEY_SERVICE_LAST_USER = "service_last_user";
	private static final String KEY_SERVICE_LAST_PLAY = "service_last_play";
	/** The service runs once a day: 24 * 60 * 60 * 1000 ms. */
	private static final long ALARM_INTERVAL = 86400000L;
	private static final int NOTIFY_ID = 0x0d9c;

	/** Kept for the process's life so a later start with the same interval does not re-register. */
	private static DGCAlarm sAlarm;

	public static void checkAndStartService(Context context) {
		context.startService(new Intent(context, DGCService.class));
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (sAlarm == null) {
			sAlarm = new DGCAlarm(getApplicationContext(), OnAlarmReceiver.class);
		}
		sAlarm.registerAlarm(ALARM_INTERVAL);
		remindLastUser();
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	/**
	 * Posts the come-back notification when the last user has not played for
	 * Configuration.CONFIG_QUERY_OFFLINE_INTERVAL.
	 */
	private void remindLastUser() {
		SharedPreferences prefs = getSharedPreferences(Configuration.DGC_BASIC_CONFIG, Context.MODE_PRIVATE);
		long lastPlay = prefs.getLong(KEY_SERVICE_LAST_PLAY, -1);
		if (prefs.getString(KEY_SERVICE_LAST_USER, null) == null || lastPlay == -1
				|| System.currentTimeMillis() - lastPlay < Configuration.CONFIG_QUERY_OFFLINE_INTERVAL) {
			return;
		}
		Intent open = getPackageManager().getLaunchIntentForPackage(getPackageName());
		CharSequence label = getApplicationInfo().loadLabel(getPackageManager());
		Notification notification = new Notification(android.R.drawable.stat_notify_chat,
				StringConstant.SERVICE_TICKER_TEXT, System.currentTimeMillis());
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.setLatestEventInfo(this, StringConstant.SERVICE_TITLE_TEXT,
				String.format(StringConstant.SERVICE_BACK_GAME_MSG, label),
				PendingIntent.getActivity(this, 0, open, 0));
		((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTIFY_ID, notification);
	}
}

/*
 * On any broadcast it receives, sets a single wakeup alarm two minutes later whose broadcast goes
 * to OnAlarmReceiver.
 */
package com.talvetro.gamecenter.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

public class OnBootReceiver extends BroadcastReceiver {
	/**
	 * 2 * 60 * 1000 = 120000 ms.
	 */
	private static final long DELAY = 2 * 60 * 1000L;

	@Override
	public void onReceive(Context context, Intent intent) {
		AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		
		Intent i = new Intent(context, OnAlarmReceiver.class);
		PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, 0);
		long triggerTime = SystemClock.elapsedRealtime() + DELAY;
		// A one-shot alarm on the elapsed-time clock that wakes the device if it is asleep.
		mgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerTime, pi);
	}

}

/*
 * Schedules a repeating, non-waking broadcast to a given receiver class and skips re-scheduling
 * when the interval has not changed.
 */
package com.talvetro.gamecenter.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.talvetro.gamecenter.utils.LogUtil;

public class DGCAlarm {
	private long mCurrentInterval;
	private final AlarmManager mAlarmManager;
	private final PendingIntent mAlarmIntent;

	public DGCAlarm(Context context, Class<? extends BroadcastReceiver> alarmClass) {
		mAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		LogUtil.d("test", "pkg name:"+context.getPackageName());
		Intent intent = new Intent(context, alarmClass);
		// Request code 0 and flags 0, so every DGCAlarm built for the same receiver class uses an
		// equivalent PendingIntent.
		mAlarmIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
	}

	/**
	 * Returns true only when the interval differs from the last one; mCurrentInterval starts at 0,
	 * so registerAlarm(0) on a new instance schedules nothing. Example: registerAlarm(60000) at
	 * elapsed time 10000 first fires at 70000 and then every 60000 ms; a second call with 60000
	 * returns false.
	 */
	public boolean registerAlarm(long interval) {
		if (mCurrentInterval != interval) {
			mCurrentInterval = interval;
			long triggerTime = SystemClock.elapsedRealtime() + mCurrentInterval;
			mAlarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME, triggerTime,
			        mCurrentInterval, mAlarmIntent);
			
			LogUtil.i("DGCAlarm", "Registers a new alarm ");
			
			return true;
		}
		return false;
	}
}

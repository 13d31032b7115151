/*
 * Responds to its alarm broadcast, including the one OnBootReceiver schedules, by handing the
 * application context to DGCService.checkAndStartService.
 */
package com.talvetro.gamecenter.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class OnAlarmReceiver extends BroadcastReceiver {
	private final String TAG = "OnAlarmReceiver";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		DGCService.checkAndStartService(context.getApplicationContext());
		
	}

}

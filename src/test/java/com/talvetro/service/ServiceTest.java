/*
 * Tests the reminder service chain. The boot receiver schedules a one-shot alarm, the alarm
 * receiver starts DGCService, and the service acts on the last play time stored in the
 * "dgc_basic_config" preferences. Six days since play gives a daily repeating alarm and no
 * notification. Eight days removes the alarm and posts a notification that opens the launcher
 * activity. DGCAlarm.registerAlarm reports true only for a new, non-zero interval.
 */
package com.talvetro.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.*;
import android.os.SystemClock;

import com.talvetro.gamecenter.service.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
    Application app = RuntimeEnvironment.getApplication();
    ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

    @Test
    public void bootStartsServiceThatRemindsAfterAWeek() throws Exception {
        new OnBootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        ScheduledAlarm a = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, a.type);
        // 120000 ms is two minutes after the current elapsed time. An interval of 0 makes the
        // alarm one-shot.
        assertEquals(SystemClock.elapsedRealtime() + 120000, a.triggerAtTime);
        assertEquals(0, a.interval);
        new OnAlarmReceiver().onReceive(app, new Intent());
        assertEquals(DGCService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // Registers a launcher activity "Game" so the reminder notification has an activity to
        // open.
        ComponentName game = new ComponentName(app, "Game");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(game);
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(game, main);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        played(6);
        run();
        a = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME, a.type);
        // 86400000 ms is one day.
        assertEquals(86400000L, a.interval);
        assertEquals(0, shadowOf(nm).size());

        played(8);
        run();
        assertNull(alarms.peekNextScheduledAlarm());
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertTrue(n.extras.getString(Notification.EXTRA_TEXT).contains(" GameCenter "));
        assertEquals(game, shadowOf(n.contentIntent).getSavedIntent().getComponent());
    }

    @Test
    public void alarmRegistersOnlyANewInterval() {
        DGCAlarm alarm = new DGCAlarm(app, OnAlarmReceiver.class);
        // Zero is refused. An interval equal to the one already registered returns false, and a
        // different one returns true.
        assertFalse(alarm.registerAlarm(0));
        assertTrue(alarm.registerAlarm(5));
        assertFalse(alarm.registerAlarm(5));
        assertTrue(alarm.registerAlarm(6));
    }

    void played(int daysAgo) {
        // Stores a player and a play time daysAgo days back. commit() writes synchronously, so the
        // service sees it at once.
        app.getSharedPreferences("dgc_basic_config", 0).edit().putString("service_last_user", "p")
                .putLong("service_last_play", System.currentTimeMillis() - daysAgo * 86400000L).commit();
    }

    void run() {
        // Creates the service and delivers one start command with flags 0 and start id 1.
        Robolectric.buildService(DGCService.class).create().startCommand(0, 1);
    }
}

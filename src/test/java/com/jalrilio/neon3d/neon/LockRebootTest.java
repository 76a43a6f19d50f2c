/*
 * Tests the paths that bring the lock back: a BOOT_COMPLETED broadcast, the job scheduled by
 * ScreenRecieverService, and RebootReceiver with the startLock extra. The boot test follows the
 * reminder chain: one RTC_WAKEUP alarm at the next 9:00, firing it posts notification 112 on the
 * "reminder" channel, and sending that notification's delete intent schedules the next alarm.
 * Preference changes are followed by reloadPref so the cached helper sees them.
 */
package com.jalrilio.neon3d.neon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Intent;

import com.jalrilio.neon3d.neon.common.PreferencesHelper;
import com.jalrilio.neon3d.neon.services.JobSchedulerService;
import com.jalrilio.neon3d.neon.services.LockScreenService;
import com.jalrilio.neon3d.neon.services.RebootReceiver;
import com.jalrilio.neon3d.neon.services.ScreenRecieverService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** Boot restarts the lock and sets the daily 9:00 reminder. */
public class LockRebootTest extends LockBaseTest {

    private ShadowAlarmManager alarms() {
        return shadowOf(app.getSystemService(AlarmManager.class));
    }

    /**
     * Drains the queue of started services, since getNextStartedService removes each intent it
     * returns and gives null when empty; names keep start order.
     */
    private List<String> startedServices() {
        List<String> names = new ArrayList<>();
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            names.add(i.getComponent().getClassName());
        }
        return names;
    }

    /**
     * Checks the local clock fields and that the time lies after now and at most 86,400,000 ms
     * ahead; for example at 10:00 only tomorrow's 9:00 passes, 23 hours away, while today's 9:00
     * fails the lower bound.
     */
    private static void assertNextNineOClock(long when) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(when);
        assertEquals(9, c.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, c.get(Calendar.MINUTE));
        long now = System.currentTimeMillis();
        assertTrue(when > now && when <= now + 24 * 3600 * 1000L);
    }

    @Test
    public void bootRestartsTheServicesAndTheAlarmPostsTheReminderWhoseDismissSetsTheNextOne() throws Exception {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        idle();
        List<String> services = startedServices();
        assertTrue(services.contains(LockScreenService.class.getName()));
        assertTrue(services.contains(ScreenRecieverService.class.getName()));
        assertEquals(1, alarms().getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertNextNineOClock(alarm.triggerAtTime);

        // Firing sends the alarm's PendingIntent; idle lets its receiver post the reminder.
        alarms().fireAlarm(alarm);
        idle();
        Notification reminder = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(112);
        assertNotNull(reminder);
        // a channel of no importance would never show it
        assertEquals(NotificationManager.IMPORTANCE_HIGH,
                app.getSystemService(NotificationManager.class).getNotificationChannel("reminder").getImportance());
        assertNotNull(reminder.contentIntent);
        // From Android S a PendingIntent without a mutability flag throws, and no reminder is posted
        assertTrue(reminder.deleteIntent.isImmutable());

        // The fired alarm is gone and no new one exists yet, so the next reminder depends on the
        // delete intent.
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        // Sending the delete intent plays the part of the user swiping the reminder away.
        reminder.deleteIntent.send();
        idle();
        assertEquals(1, alarms().getScheduledAlarms().size());
        assertNextNineOClock(alarms().getNextScheduledAlarm().triggerAtTime);
    }

    @Test
    public void theScheduledJobRestartsScreenRecieverService() {
        Robolectric.buildService(ScreenRecieverService.class).create();
        // Creating ScreenRecieverService schedules job id 1.
        assertNotNull(app.getSystemService(JobScheduler.class).getPendingJob(1));
        // onStartJob is called directly with null parameters and still restarts the screen
        // service.
        Robolectric.buildService(JobSchedulerService.class).create().get().onStartJob(null);
        assertEquals(ScreenRecieverService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void theNotificationListenerRestartsTheScreenServiceOnlyWhileTheLockIsOn() {
        Intent restart = new Intent(app, RebootReceiver.class).putExtra("startLock", true);
        new RebootReceiver().onReceive(app, restart);
        assertEquals(ScreenRecieverService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        // With "pref_lock" off, the same intent starts no service and schedules no alarm.
        prefs().edit().putBoolean("pref_lock", false).commit();
        PreferencesHelper.getInstance(app).reloadPref();
        new RebootReceiver().onReceive(app, restart);
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }
}

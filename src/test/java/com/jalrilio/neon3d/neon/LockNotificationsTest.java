/*
 * One end-to-end test of a notification tap while a PIN lock is shown. It grants listener access
 * through the secure setting, turns notifications on with PIN "1234", starts LockScreenService,
 * then places a notification bean in NotificationsListenerService's static map and announces it
 * with a broadcast that carries only its key. The tap moves the pager to page 0 without unlocking;
 * typing the PIN stops the service and sends the notification's PendingIntent.
 */
package com.jalrilio.neon3d.neon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.provider.Settings;
import android.widget.ListView;

import com.jalrilio.neon3d.neon.lockscreen.NotificationView;
import com.jalrilio.neon3d.neon.services.LockScreenService;
import com.jalrilio.neon3d.neon.services.NotificationsListenerService;

import org.junit.Test;
import org.robolectric.android.controller.ServiceController;

/** Notifications: a tap on a PIN-locked screen goes to the PIN page first. */
public class LockNotificationsTest extends LockBaseTest {

    @Test
    public void tappingANotificationOnAPinLockedScreenGoesToThePinPageAndThePinOpensIt() {
        // Puts the app's listener in enabled_notification_listeners, the setting that records
        // which listeners have notification access.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(app, NotificationsListenerService.class).flattenToString());
        // Style 0 with a passcode is the PIN lock.
        prefs().edit().putBoolean("pref_show_notification", true).putInt("pref_sec_lock_style", 0)
                .putString("pref_passcode", "1234").commit();
        ServiceController<LockScreenService> c = startLockService();

        NotificationView.NTBean mail = new NotificationView.NTBean();
        mail.mId = 7;
        mail.mKey = "mail";
        mail.packageName = "com.example.mail";
        mail.pIntent = PendingIntent.getActivity(app, 0,
                new Intent(Intent.ACTION_MAIN).setPackage("com.example.mail"), PendingIntent.FLAG_IMMUTABLE);
        // The bean is stored under "mail", the same key the broadcast carries, so the receiver can
        // find it in the map.
        NotificationsListenerService._notifications.put("mail", mail);
        app.sendBroadcast(new Intent(NotificationView.ACTION_NOTIFICATION_ADD)
                .putExtra("notification_KEY", "mail").setPackage(app.getPackageName()));
        idle();
        ListView list = lockerView().findViewById(R.id.list_noti);
        assertEquals(1, list.getAdapter().getCount());

        // The tap sends the user to page 0, the PIN page, while the overlay stays.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertEquals(0, pager().getCurrentItem());
        assertEquals(1, overlayViews().size());
        for (int key : new int[]{R.id.btn_key_1, R.id.btn_key_2, R.id.btn_key_3, R.id.btn_key_4}) {
            lockerView().findViewById(key).performClick();
        }
        // idleFor(500) lets the check after the fourth digit run; the started activity's package
        // shows the tapped notification's intent was sent only after unlock.
        idleFor(500);
        assertTrue(shadowOf(c.get()).isStoppedBySelf());
        assertEquals("com.example.mail", shadowOf(app).getNextStartedActivity().getPackage());
    }
}

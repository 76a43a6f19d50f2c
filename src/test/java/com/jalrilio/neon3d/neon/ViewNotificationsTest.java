/*
 * Robolectric tests of the notification list on the clock page, fed through the app's notification
 * listener service. Notifications are added to the listener's shadow and reported with
 * onNotificationPosted or onNotificationRemoved, and systemRemoves reports back removals the app
 * asked for, as the system would. The list's rows and its NTBean items are then read. grantAccess
 * must run before post, since post adds to the listener that grantAccess builds. Swipes are fed to
 * the lock window's root in its coordinates and followed by two seconds of frames.
 */
package com.jalrilio.neon3d.neon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Process;
import android.os.SystemClock;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.RemoteViews;

import androidx.viewpager.widget.ViewPager;

import com.jalrilio.neon3d.neon.lockscreen.Locker;
import com.jalrilio.neon3d.neon.lockscreen.NotificationView;
import com.jalrilio.neon3d.neon.services.NotificationsListenerService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

/** Notifications on the clock page, on a phone whose clock page has room for a few rows. */
@Config(qualifiers = "w360dp-h760dp")
public class ViewNotificationsTest extends ViewBaseTest {
    /**
     * Built by grantAccess and used by the helpers for the rest of the test; post cannot work
     * before it exists.
     */
    private NotificationsListenerService listener;

    /** Access granted and the setting on; the system runs the listener and holds the given notifications. */
    private void withNotifications(int... ongoingIds) {
        // Mail 1, cancelable, is the first notification; the ids given are added after it as
        // ongoing ones, all before the lock is shown.
        grantAccess();
        post(1, false);
        for (int id : ongoingIds) post(id, true);
    }

    private void grantAccess() {
        // The listener counts as granted when its flattened component name is in this secure
        // setting.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(app, NotificationsListenerService.class).flattenToString());
        prefs().edit().putBoolean("pref_show_notification", true).commit();
        // create runs the service's onCreate, and get hands back the instance that the shadow
        // calls go to.
        listener = Robolectric.buildService(NotificationsListenerService.class).create().get();
    }

    private StatusBarNotification post(int id, boolean ongoing) {
        // The id doubles as the request code, so each notification gets its own PendingIntent;
        // newer Android requires FLAG_IMMUTABLE or FLAG_MUTABLE on a PendingIntent.
        PendingIntent open = PendingIntent.getActivity(app, id,
                new Intent(Intent.ACTION_VIEW).setPackage("com.example.mail"), PendingIntent.FLAG_IMMUTABLE);
        // The title, Mail followed by the id, is what a row shows.
        Notification n = new Notification.Builder(app, "mail").setSmallIcon(R.drawable.ic_lock)
                .setContentTitle("Mail " + id).setContentIntent(open).setOngoing(ongoing).build();
        // The shadow returns the new key; the loop finds the StatusBarNotification with that key,
        // and null comes back if none matches.
        String key = shadowOf(listener).addActiveNotification("com.example.mail", id, n);
        for (StatusBarNotification sbn : listener.getActiveNotifications()) {
            if (sbn.getKey().equals(key)) return sbn;
        }
        return null;
    }

    /** What the system does when the listener cancels: it reports each removal back. */
    private void systemRemoves(StatusBarNotification... gone) {
        for (StatusBarNotification sbn : gone) listener.onNotificationRemoved(sbn);
        // One frame after all the reports lets the list redraw once.
        idle();
    }

    private ListView list() {
        // A frame first, so that a pending layout has made the rows before they are read.
        idle();
        return find(R.id.list_noti);
    }

    private void swipe(View row, int distance, long millis) {
        // The gesture starts 20 px in from the row's left edge, at its vertical middle, in root
        // coordinates.
        float[] at = inLock(row, 20, row.getHeight() / 2f);
        float x = at[0], y = at[1];
        View root = Locker.getInsntance().getLockerView();
        long t = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves spread evenly over distance and time: 300 px in 200 ms gives steps of 30 px
        // every 20 ms, and the event times, not the clock, set the speed.
        for (int i = 1; i <= 10; i++) {
            root.dispatchTouchEvent(MotionEvent.obtain(t, t + millis * i / 10, MotionEvent.ACTION_MOVE, x + distance * i / 10f, y, 0));
        }
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + millis, MotionEvent.ACTION_UP, x + distance, y, 0));
        // Two seconds of frames let a dismissal or spring-back finish.
        idleFor(2000);
    }

    @Test
    public void postedNotificationsListASwipeDismissesOneAndATapUnlocksAndOpensIt() {
        withNotifications();
        showLock();
        // Posted after the lock is up, so it arrives as a live update.
        StatusBarNotification second = post(2, false);
        listener.onNotificationPosted(second);
        idle();
        assertEquals(View.VISIBLE, find(R.id.notifiation_container).getVisibility());
        ListView list = list();
        // The row at index 0 is the newest, Mail 2, which is why that is the one reported removed
        // below.
        assertEquals(2, list.getChildCount());

        swipe(list.getChildAt(0), 300, 200);
        // the row moved, not the pager
        assertEquals(1, ((ViewPager) find(R.id.viewpager)).getCurrentItem());
        // The swipe cancelled the notification through the listener, leaving only Mail 1 active.
        assertEquals(1, listener.getActiveNotifications().length);
        systemRemoves(second);
        assertEquals(1, list().getChildCount());

        // Tapping Mail 1 starts its content intent, and the lock service stops itself.
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals("com.example.mail", shadowOf(app).getNextStartedActivity().getPackage());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void aDismissedRowLeavesTheListAtOnceBeforeTheSystemReportsIt() {
        withNotifications();
        showLock();
        listener.onNotificationPosted(post(2, false));
        ListView list = list();
        // The swiped row is Mail 2, and systemRemoves is never called here.
        swipe(list.getChildAt(0), 300, 200);
        // the clock's next tick lays the page out again before the removal comes back
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        // One row remains even though the listener has not reported the removal.
        assertEquals(1, list().getChildCount());
        // the last row swiped away hides the list at once too
        swipe(list().getChildAt(0), 300, 200);
        assertEquals(View.INVISIBLE, find(R.id.notifiation_container).getVisibility());
    }

    @Test
    public void anUpdateEmptiesTheShownList() {
        withNotifications();
        showLock();
        assertEquals(1, list().getChildCount());
        // The update is addressed to the app's own package; the tick after it lets the page lay
        // out again.
        app.sendBroadcast(new Intent(NotificationView.ACTION_NOTIFICATION_UPDATE).setPackage(app.getPackageName()));
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        assertEquals(0, list().getChildCount());
        assertEquals(View.INVISIBLE, find(R.id.notifiation_container).getVisibility());
    }

    @Test
    public void clearAllClearsThemAndHidesTheList() {
        withNotifications();
        showLock();
        // Taken before the click, since afterwards the listener holds nothing to report back.
        StatusBarNotification[] all = listener.getActiveNotifications();
        // Clear-all cancels every active notification through the listener.
        find(R.id.im_clear_all_notification).performClick();
        idle();
        assertEquals(0, listener.getActiveNotifications().length);
        systemRemoves(all);
        assertEquals(View.INVISIBLE, find(R.id.notifiation_container).getVisibility());
    }

    @Test
    public void aShortSlowSwipeSpringsBackAndAnOngoingRowIsNotSwipedAway() {
        withNotifications(5);
        showLock();
        ListView list = list();
        // If the first item is cancelable, the ongoing one sits at index 1; ongoing ends up as the
        // ongoing row's index, and 1 - ongoing is the other row's index.
        int ongoing = ((NotificationView.NTBean) list.getItemAtPosition(0)).cancelable ? 1 : 0;
        View row = list.getChildAt(1 - ongoing);
        // 60 px over one second is short and slow, so the row must end where it began.
        swipe(row, 60, 1000);
        assertEquals(0f, row.getTranslationX(), 0f);
        // the ongoing row leaves the swipe to the pager
        swipe(list.getChildAt(ongoing), 300, 1000);
        // Both notifications stay, in the listener and in the adapter.
        assertEquals(2, listener.getActiveNotifications().length);
        assertEquals(2, list.getAdapter().getCount());
    }

    @Test
    public void onAndroid14TheListStillReceivesTheListenersBroadcasts() {
        // Makes Robolectric check receiver export flags as Android 14 does; the finally block
        // clears it so other tests run without the check.
        System.setProperty("robolectric.validateReceiverExportFlags", "true");
        try {
            // Only access is granted, without Mail 1, so the one active notification is the custom
            // one.
            grantAccess();
            showLock();
            // the app's own view: unlike Android, Robolectric would also refuse the receiver of the
            // platform template's clock, which hears only system broadcasts
            Notification n = new Notification.Builder(app, "mail").setSmallIcon(R.drawable.ic_lock)
                    .setCustomContentView(new RemoteViews(app.getPackageName(), android.R.layout.simple_list_item_1)).build();
            shadowOf(listener).addActiveNotification("com.example.mail", 2, n);
            listener.onNotificationPosted(listener.getActiveNotifications()[0]);
            assertEquals(1, list().getAdapter().getCount());
        } finally {
            System.clearProperty("robolectric.validateReceiverExportFlags");
        }
    }

    @Test
    public void aBuilderNotificationsRowShowsItsTitle() {
        withNotifications();
        showLock();
        ArrayList<View> found = new ArrayList<>();
        // Looks in the first row for views whose text contains Mail 1; exactly one must hold the
        // title.
        list().getChildAt(0).findViewsWithText(found, "Mail 1", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, found.size());
    }

    private StatusBarNotification chat(String tag) {
        // Built by hand so that two notifications share a package and id 1 and differ only by tag.
        Notification n = new Notification.Builder(app, "chat").setSmallIcon(R.drawable.ic_lock)
                .setContentTitle(tag).build();
        return new StatusBarNotification("com.example.chat", "com.example.chat", 1, tag, 0, 0, n,
                Process.myUserHandle(), null, 0);
    }

    private String[] keys() {
        ListView list = list();
        // Keys in adapter order, read from each row's NTBean.
        String[] keys = new String[list.getAdapter().getCount()];
        for (int i = 0; i < keys.length; i++) {
            keys[i] = ((NotificationView.NTBean) list.getItemAtPosition(i)).mKey;
        }
        return keys;
    }

    @Test
    public void oneAppsNotificationsWithTheSameIdAndOtherTagsStayApart() {
        withNotifications();
        showLock();
        String mail = listener.getActiveNotifications()[0].getKey();
        // Bob and carol share id 1 with mail too, but they come from another package.
        StatusBarNotification bob = chat("bob"), carol = chat("carol");
        listener.onNotificationPosted(bob);
        listener.onNotificationPosted(carol);
        assertEquals(3, keys().length);
        listener.onNotificationRemoved(bob);
        // After bob goes, carol, the newer, stays ahead of mail.
        assertArrayEquals(new String[]{carol.getKey(), mail}, keys());
    }

    @Test
    public void eachNewNotificationGoesFirstAndTheOthersKeepTheirOrder() {
        withNotifications();
        showLock();
        String first = listener.getActiveNotifications()[0].getKey();
        StatusBarNotification second = post(2, false), third = post(3, false);
        listener.onNotificationPosted(second);
        listener.onNotificationPosted(third);
        // Newest first: third, second, then the first.
        assertArrayEquals(new String[]{third.getKey(), second.getKey(), first}, keys());
    }

    @Test
    public void withoutAccessOrWithTheSettingOffNothingIsListed() {
        withNotifications();
        // Access is taken away after the listener was built, so showLock finds no grant.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners", "");
        showLock();
        assertEquals(View.INVISIBLE, find(R.id.notifiation_container).getVisibility());
        // Closes the lock so that it can be shown again under new settings.
        Locker.getInsntance().unlockScreen(false);

        withNotifications();
        prefs().edit().putBoolean("pref_show_notification", false).commit();
        // Drops the cached preference helper so the setting's new value is read.
        reloadPrefs();
        showLock();
        // Even a live post leaves the list hidden while the setting is off.
        listener.onNotificationPosted(post(3, false));
        idle();
        assertEquals(View.INVISIBLE, find(R.id.notifiation_container).getVisibility());
    }
}

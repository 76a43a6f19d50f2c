/*
 * Covers how a screen-off broadcast to ScreenRecieverService shows the lock: as an overlay from
 * LockScreenService, or inside LockActivity when overlays cannot be drawn. It also checks the
 * overlay's window parameters, hiding and showing for calls, and unlocking by paging the ViewPager
 * off the clock page (item 1) to page 0 or 2. An unlock stops the service or finishes the activity
 * and plays a sound unless "pref_sound" is off; with a passcode the empty page bounces back
 * instead. Locker is a singleton reached through getInsntance and is null after unlock.
 */
package com.jalrilio.neon3d.neon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.MediaPlayer;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.jalrilio.neon3d.neon.lockscreen.Locker;
import com.jalrilio.neon3d.neon.services.LockActivity;
import com.jalrilio.neon3d.neon.services.LockScreenService;
import com.jalrilio.neon3d.neon.services.ScreenRecieverService;
import com.jalrilio.neon3d.neon.widget.LockerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

/** Screen off shows the lock; paging off the clock page unlocks. */
public class LockScreenTest extends LockBaseTest {

    /**
     * Creates the receiver service first so its screen-off receiver is registered before the
     * broadcast; returns the next started service, else the next started activity, so null means
     * nothing was started at all.
     */
    private Intent screenOff() {
        Robolectric.buildService(ScreenRecieverService.class).create();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        Intent next = shadowOf(app).getNextStartedService();
        return next != null ? next : shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void screenOffShowsOverlayFromLockScreenService() {
        Intent started = screenOff();
        assertEquals(LockScreenService.class.getName(), started.getComponent().getClassName());
        // The lock service runs in the foreground with a notification.
        assertNotNull(shadowOf(startLockService().get()).getLastForegroundNotification());
        assertEquals(1, overlayViews().size());
        WindowManager.LayoutParams lp = Locker.getInsntance().getWindowLayoutParams();
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, lp.type);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, lp.width);
        assertTrue((lp.flags & WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED) != 0);
        // The window shows over the keyguard and stays focusable; a window with FLAG_NOT_FOCUSABLE
        // gets no key events, which the volume-key unlock needs.
        assertEquals(0, lp.flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        assertTrue(LockActivity.started);
        // The lock opens on the clock page, item 1.
        assertEquals(1, pager().getCurrentItem());
    }

    @Test
    public void withoutOverlayPermissionTheLockShowsInLockActivity() {
        ShadowSettings.setCanDrawOverlays(false);
        Intent started = screenOff();
        assertEquals(LockActivity.class.getName(), started.getComponent().getClassName());
        LockActivity a = Robolectric.buildActivity(LockActivity.class, started).setup().get();
        // The content view's first child holds the LockerView as its own first child, so the lock
        // is drawn by the activity.
        ViewGroup root = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(root.getChildAt(0) instanceof LockerView);
        assertTrue(overlayViews().isEmpty());
        assertTrue(LockActivity.started);
    }

    @Test
    public void previewRowShowsTheLockInLockActivity() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(1).performClick();
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(LockActivity.class.getName(), started.getComponent().getClassName());
        // The preview extra makes LockActivity host the locker in its own layout, with no overlay
        // window.
        assertTrue(started.hasExtra("preview"));
        Robolectric.buildActivity(LockActivity.class, started).setup();
        assertTrue(overlayViews().isEmpty());
        assertTrue(Locker.getInsntance().getLockerView().getParent() instanceof ViewGroup);
    }

    @Test
    public void screenOffDoesNothingWhileTheLockIsDisabled() {
        prefs().edit().putBoolean("pref_lock", false).commit();
        // A disabled lock starts neither the service nor the activity.
        assertNull(screenOff());
    }

    @Test
    public void screenOffDoesNotOpenLockActivityWhileTheLockIsDisabled() {
        prefs().edit().putBoolean("pref_lock", false).commit();
        ShadowSettings.setCanDrawOverlays(false);
        // The same holds when the activity path would be used.
        assertNull(screenOff());
    }

    @Test
    public void screenOffWhileShownGoesBackToTheClockPage() {
        startLockService();
        Robolectric.buildService(ScreenRecieverService.class).create();
        // Jumps to page 2 without smooth scrolling; the next screen-off puts the pager back on
        // page 1 and starts no second service.
        pager().setCurrentItem(2, false);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        assertEquals(1, pager().getCurrentItem());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void hidingTheLockForACallLetsTouchesThroughAndShowingBringsItBack() {
        startLockService();
        // setPackage limits the hide broadcast to this app; hiding sets FLAG_NOT_TOUCHABLE so
        // touches pass through to the call screen, hides the view and clears LockActivity.started.
        app.sendBroadcast(new Intent("locker.hide").setPackage(app.getPackageName()));
        idle();
        int flags = Locker.getInsntance().getWindowLayoutParams().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0);
        assertEquals(View.GONE, lockerView().getVisibility());
        assertFalse(LockActivity.started);
        app.sendBroadcast(new Intent("locker.show").setPackage(app.getPackageName()));
        idle();
        // Showing clears FLAG_NOT_TOUCHABLE again and keeps a single overlay.
        flags = Locker.getInsntance().getWindowLayoutParams().flags;
        assertEquals(0, flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        assertEquals(View.VISIBLE, lockerView().getVisibility());
        assertEquals(1, overlayViews().size());
    }

    @Test
    public void aStoppedScreenServiceNoLongerHidesTheLockForCalls() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // The service is destroyed before the phone rings, so it must have stopped listening; no
        // "locker.hide" may be sent afterwards.
        Robolectric.buildService(ScreenRecieverService.class).create().destroy();
        shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_RINGING);
        idle();
        for (Intent sent : shadowOf(app).getBroadcastIntents())
            assertNotEquals("locker.hide", sent.getAction());
    }

    /**
     * Every data source reports 500 ms of media and no preparation delay, so each player can
     * prepare; the create listener gathers shadows in creation order.
     */
    private List<ShadowMediaPlayer> players() {
        final List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(500, 0);
            }
        });
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
                players.add(shadow);
            }
        });
        return players;
    }

    @Test
    public void swipeOffTheClockPageUnlocksEndsTheServiceAndPlaysTheSound() {
        List<ShadowMediaPlayer> players = players();
        ServiceController<LockScreenService> c = startLockService();
        pager().setCurrentItem(0);
        // The smooth scroll to page 0 and the unlock finish within 500 ms of looper time; exactly
        // one player is created and left playing.
        idleFor(500);
        assertTrue(overlayViews().isEmpty());
        assertTrue(shadowOf(c.get()).isStoppedBySelf());
        assertFalse(LockActivity.started);
        assertEquals(1, players.size());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
    }

    @Test
    public void swipeUnlockEndsLockActivityAndIsSilentWithTheSoundOff() {
        List<ShadowMediaPlayer> players = players();
        prefs().edit().putBoolean("pref_sound", false).commit();
        // Sound off and no overlay permission, so the lock lives in LockActivity and page 2
        // unlocks by finishing it without any player.
        ShadowSettings.setCanDrawOverlays(false);
        ActivityController<LockActivity> c = Robolectric.buildActivity(LockActivity.class).setup();
        pager().setCurrentItem(2);
        idleFor(500);
        assertTrue(c.get().isFinishing());
        assertTrue(players.isEmpty());
    }

    @Test
    public void withASecretTheEmptyPageBouncesBackAndDoesNotUnlock() {
        prefs().edit().putInt("pref_sec_lock_style", 0).putString("pref_passcode", "1234").commit();
        ServiceController<LockScreenService> c = startLockService();
        pager().setCurrentItem(2);
        idleFor(500);
        // A passcode keeps the lock: the pager returns to page 1 and the service keeps running.
        assertEquals(1, pager().getCurrentItem());
        assertEquals(1, overlayViews().size());
        assertFalse(shadowOf(c.get()).isStoppedBySelf());
    }

    @Test
    public void unlockSendsTheKeptNotificationIntentOnce() {
        startLockService();
        Intent open = new Intent(Intent.ACTION_VIEW).setPackage("com.example.mail");
        // The Locker keeps this PendingIntent to send on unlock.
        Locker.getInsntance().setPendingIntent(PendingIntent.getActivity(app, 0, open, PendingIntent.FLAG_IMMUTABLE));
        Locker locker = Locker.getInsntance();
        // unlockScreen(true) sends the kept intent once; the second unlock sends nothing and the
        // singleton is cleared.
        locker.unlockScreen(true);
        assertEquals("com.example.mail", shadowOf(app).getNextStartedActivity().getPackage());
        locker.unlockScreen(false);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNull(Locker.getInsntance());
    }
}

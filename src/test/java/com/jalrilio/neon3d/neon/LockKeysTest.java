/*
 * Robolectric tests, built on LockBaseTest's helpers, that unlock or keep the lock through three
 * inputs: fingerprint results in LockActivity, pairs of volume-down presses on the overlay's
 * locker view, and the ACTION_CLOSE_SYSTEM_DIALOGS broadcast read as the home key. Fingerprint
 * tests set up the shadow FingerprintManager before LockActivity.startLock runs, because that call
 * picks the activity when a finger is enrolled and LockScreenService when none is. Volume tests
 * depend on the locker view's wall-clock field hitTime and on the "pref_emergency_exit"
 * preference. The home key tests cover the preview, a real lock and the BlankActivity alarm
 * detour.
 */
package com.jalrilio.neon3d.neon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.view.KeyEvent;
import android.view.View;

import com.jalrilio.neon3d.neon.common.PreferencesHelper;
import com.jalrilio.neon3d.neon.lockscreen.Locker;
import com.jalrilio.neon3d.neon.services.LockActivity;
import com.jalrilio.neon3d.neon.services.LockScreenService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Fingerprint, quick unlock with the volume keys, the home key. */
public class LockKeysTest extends LockBaseTest {

    /**
     * Returns the shadow of the app's FingerprintManager, through which each test sets hardware,
     * enrolled fingers and the authentication result.
     */
    private ShadowFingerprintManager fingers() {
        return Shadow.extract(app.getSystemService(FingerprintManager.class));
    }

    /**
     * Hardware and one enrolled finger are set before startLock, so it takes the activity path;
     * the controller is built from the intent startLock actually sent, so any extras it added
     * reach LockActivity.
     */
    private ActivityController<LockActivity> fingerprintLock() {
        fingers().setIsHardwareDetected(true);
        fingers().setDefaultFingerprints(1);
        LockActivity.startLock(app, false);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(LockActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(LockActivity.class, started).setup();
    }

    @Test
    public void anAcceptedFingerUnlocksLockActivity() {
        ActivityController<LockActivity> c = fingerprintLock();
        // The success callback goes to the listener LockActivity registered during setup; idle
        // runs the posted work that finishes it.
        fingers().authenticationSucceeds();
        idle();
        assertTrue(c.get().isFinishing());
    }

    @Test
    public void aRejectedFingerShowsTheErrorAndKeepsTheLock() {
        ActivityController<LockActivity> c = fingerprintLock();
        fingers().authenticationFails();
        idle();
        assertEquals("Fingerprint not recognized", ShadowToast.getTextOfLatestToast());
        assertFalse(c.get().isFinishing());
        // A success after the failure still finishes the activity, so a rejected finger leaves
        // authentication listening.
        fingers().authenticationSucceeds();
        assertTrue(c.get().isFinishing());
    }

    @Test
    public void withoutAnEnrolledFingerTheLockUsesTheOverlay() {
        // Hardware is present but no finger is enrolled, so startLock falls back to the overlay
        // service instead of the activity.
        fingers().setIsHardwareDetected(true);
        LockActivity.startLock(app, false);
        assertEquals(LockScreenService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    /** A volume key press as the overlay window hands it to its root view. */
    private static void volumeDown(View locker) {
        // A full down and up pair is sent, so each call is one complete press as a real key would
        // deliver it.
        locker.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        locker.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN));
    }

    @Test
    public void twoVolumePressesWithinASecondUnlock() {
        ServiceController<LockScreenService> c = startLockService();
        View locker = lockerView();
        volumeDown(locker);
        volumeDown(locker);
        // Two quick presses remove the overlay and the service stops itself.
        assertTrue(overlayViews().isEmpty());
        assertTrue(shadowOf(c.get()).isStoppedBySelf());
    }

    @Test
    public void pressesMoreThanASecondApartOrWithQuickUnlockOffDoNotUnlock() {
        startLockService();
        View locker = lockerView();
        volumeDown(locker);
        // the presses are timed by the wall clock
        ReflectionHelpers.setField(locker, "hitTime", System.currentTimeMillis() - 1001);
        volumeDown(locker);
        assertEquals(1, overlayViews().size());
        // Clears the first lock before the case with quick unlock turned off.
        Locker.getInsntance().unlockScreen(false);
        prefs().edit().putBoolean("pref_emergency_exit", false).commit();
        // reloadPref makes the cached helper pick up the committed value before the service starts
        // again.
        PreferencesHelper.getInstance(app).reloadPref();
        startLockService();
        volumeDown(lockerView());
        volumeDown(lockerView());
        assertEquals(1, overlayViews().size());
    }

    /**
     * The "reason" extra separates a home key ("homekey") from other dialog closes such as
     * "recentapps"; idle delivers the broadcast to the registered receivers.
     */
    private void homeKey(String reason) {
        app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", reason));
        idle();
    }

    @Test
    public void theHomeKeyClosesThePreview() {
        ActivityController<LockActivity> c = Robolectric.buildActivity(LockActivity.class,
                new Intent(app, LockActivity.class).putExtra("preview", true)).setup();
        // "recentapps" is ignored, so only the home key reason closes the preview.
        homeKey("recentapps");
        assertFalse(c.get().isFinishing());
        homeKey("homekey");
        assertTrue(c.get().isFinishing());
    }

    @Test
    public void theHomeKeyDoesNotCloseTheLockedLockActivity() {
        // Even with "pref_lock_homekey" on, a real lock (no preview extra) shows on the overlay
        // and the home key does not finish the activity.
        prefs().edit().putBoolean("pref_lock_homekey", true).commit();
        ActivityController<LockActivity> c = Robolectric.buildActivity(LockActivity.class).setup();
        assertEquals(1, overlayViews().size());
        homeKey("homekey");
        assertFalse(c.get().isFinishing());
    }

    @Test
    public void whileBlankActivityHasAnotherAppInFrontTheHomeKeyBringsTheLockBack() {
        startLockService();
        // With the lock-alarm key, BlankActivity opens the alarm app, clears LockActivity.started
        // and hides the locker view.
        ActivityController<BlankActivity> blank = Robolectric.buildActivity(BlankActivity.class,
                new Intent(app, BlankActivity.class).putExtra("key", BlankActivity.EXTRA_LOCK_ALARM)).setup();
        assertEquals("android.intent.action.SET_ALARM", shadowOf(blank.get()).getNextStartedActivity().getAction());
        assertFalse(LockActivity.started);
        assertEquals(View.GONE, lockerView().getVisibility());
        // The home key then brings the lock back: started is set again, the locker shows on one
        // overlay and BlankActivity finishes.
        homeKey("homekey");
        assertTrue(LockActivity.started);
        assertEquals(View.VISIBLE, lockerView().getVisibility());
        assertEquals(1, overlayViews().size());
        assertTrue(blank.get().isFinishing());
    }
}

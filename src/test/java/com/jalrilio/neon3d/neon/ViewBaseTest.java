package com.jalrilio.neon3d.neon;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.jalrilio.neon3d.neon.common.PreferencesHelper;
import com.jalrilio.neon3d.neon.lockscreen.Locker;
import com.jalrilio.neon3d.neon.services.LockScreenService;
import com.jalrilio.neon3d.neon.widget.EmptyLayout;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/** The lock screen of the View*Test classes, shown by LockScreenService, frame by frame. */
public abstract class ViewBaseTest extends LockBaseTest {
    protected ServiceController<LockScreenService> service;

    @Before
    public void setUpViews() {
        // frames (animations) advance only with the clock, as on a device
        ShadowChoreographer.setPaused(true);
    }

    /** The app reads its settings again, as after a restart. */
    protected static void reloadPrefs() {
        // The field name must match PreferencesHelper's own static field, or ReflectionHelpers
        // throws; once it is cleared, prefs committed after an earlier lock take effect.
        ReflectionHelpers.setStaticField(PreferencesHelper.class, "_instance", null);
    }

    /** Shows the lock as Android starts its service. */
    protected void showLock() {
        // Flags 0 and start id 1, as for the first plain start of the service.
        service = Robolectric.buildService(LockScreenService.class).create().startCommand(0, 1);
        // the first frame attaches and lays out the window
        idle();
    }

    /** The clock page and its slide-up panel. */
    protected EmptyLayout clock() {
        return EmptyLayout.getInstance();
    }

    @SuppressWarnings("unchecked")
    protected <T extends View> T find(int id) {
        return (T) Locker.getInsntance().getLockerView().findViewById(id);
    }

    /** One frame: a pending layout holds other messages back until the next frame runs. */
    protected static void idle() {
        // 16 ms is about one frame at 60 Hz.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
    }

    /** Frame by frame, so that animations and the messages held behind layouts move on in step. */
    protected static void idleFor(long ms) {
        // Rounds up to whole frames: idleFor(100) runs 7 frames, 112 ms in all, and idleFor(0)
        // runs none.
        for (long t = 0; t < ms; t += 16) {
            idle();
        }
    }

    /** Where the point (x, y) of view lies in the lock window's root, which the touches go to. */
    protected static float[] inLock(View view, float x, float y) {
        int[] at = new int[2], origin = new int[2];
        view.getLocationInWindow(at);
        Locker.getInsntance().getLockerView().getLocationInWindow(origin);
        // Both positions are window coordinates, so their difference is the view's offset inside
        // the root. A view at (40, 300) under a root at (0, 24) puts (20, 10) at (60, 286).
        return new float[] {at[0] - origin[0] + x, at[1] - origin[1] + y};
    }

    protected static int drawableRes(android.widget.ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }
}

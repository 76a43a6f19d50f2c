package com.jalrilio.neon3d.neon;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import com.jalrilio.neon3d.neon.common.PreferencesHelper;
import com.jalrilio.neon3d.neon.lockscreen.Locker;
import com.jalrilio.neon3d.neon.lockscreen.NotificationView;
import com.jalrilio.neon3d.neon.services.LockActivity;
import com.jalrilio.neon3d.neon.services.LockScreenService;
import com.jalrilio.neon3d.neon.services.NotificationsListenerService;
import com.jalrilio.neon3d.neon.widget.EmptyLayout;
import com.jalrilio.neon3d.neon.widget.PasscodeView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Constructor;
import java.time.Duration;

/** The lock screen of the View*Test classes, shown by LockScreenService; statics reset around each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class ViewBaseTest {
    protected Application app;
    protected ServiceController<LockScreenService> service;

    @Before
    public void setUpViews() throws Exception {
        app = RuntimeEnvironment.getApplication();
        resetStatics();
        ShadowSettings.setCanDrawOverlays(true);
        // frames (animations) advance only with the clock, as on a device
        ShadowChoreographer.setPaused(true);
        prefs().edit().putBoolean("pref_lock", true).commit();
    }

    @After
    public void tearDownViews() throws Exception {
        resetStatics();
    }

    private static void resetStatics() throws Exception {
        reloadPrefs();
        ReflectionHelpers.setStaticField(Locker.class, "instance", null);
        ReflectionHelpers.setStaticField(EmptyLayout.class, "layout", null);
        ReflectionHelpers.setStaticField(EmptyLayout.class, "mContext", null);
        ReflectionHelpers.setStaticField(PasscodeView.class, "layout", null);
        ReflectionHelpers.setStaticField(PasscodeView.class, "mContext", null);
        ReflectionHelpers.setStaticField(BlankActivity.class, "mContext", null);
        Constructor<NotificationView> c = NotificationView.class.getDeclaredConstructor();
        c.setAccessible(true);
        ReflectionHelpers.setStaticField(NotificationView.class, "instance", c.newInstance());
        NotificationsListenerService._notifications.clear();
        LockActivity.started = false;
    }

    /** The app reads its settings again, as after a restart. */
    protected static void reloadPrefs() {
        ReflectionHelpers.setStaticField(PreferencesHelper.class, "_instance", null);
    }

    protected SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    /** Shows the lock as Android starts its service. */
    protected void showLock() {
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
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
    }

    /** Frame by frame, so that animations and the messages held behind layouts move on in step. */
    protected static void idleFor(long ms) {
        for (long t = 0; t < ms; t += 16) {
            idle();
        }
    }

    protected static int drawableRes(android.widget.ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }
}

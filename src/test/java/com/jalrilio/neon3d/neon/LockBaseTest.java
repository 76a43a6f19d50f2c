/*
 * Base of the lock screen tests. Before and after each test it returns the app's singletons and
 * static fields to an empty state, so no lock view, context or notification carries over between
 * tests. It also grants overlay drawing and turns the lock preference on. Helpers start
 * LockScreenService as the system would, collect the LockerView windows it adds and reach the
 * locker's pager through the Locker singleton.
 */
package com.jalrilio.neon3d.neon;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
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
import com.jalrilio.neon3d.neon.views.TouchViewPager;
import com.jalrilio.neon3d.neon.widget.EmptyLayout;
import com.jalrilio.neon3d.neon.widget.LockerView;
import com.jalrilio.neon3d.neon.widget.PasscodeView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Constructor;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Shared set-up of the lock screen tests: the app's static state is cleared around each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class LockBaseTest {
    protected Application app;

    @Before
    public void setUpLock() throws Exception {
        app = RuntimeEnvironment.getApplication();
        resetStatics();
        ShadowSettings.setCanDrawOverlays(true);
        // The lock flag is written to the default shared preferences before any test starts the
        // service.
        prefs().edit().putBoolean("pref_lock", true).commit();
    }

    @After
    public void tearDownLock() throws Exception {
        // Clearing again after the test keeps views and contexts created here out of the next
        // test.
        resetStatics();
    }

    private static void resetStatics() throws Exception {
        ReflectionHelpers.setStaticField(PreferencesHelper.class, "_instance", null);
        ReflectionHelpers.setStaticField(Locker.class, "instance", null);
        ReflectionHelpers.setStaticField(EmptyLayout.class, "layout", null);
        ReflectionHelpers.setStaticField(EmptyLayout.class, "mContext", null);
        ReflectionHelpers.setStaticField(PasscodeView.class, "layout", null);
        ReflectionHelpers.setStaticField(PasscodeView.class, "mContext", null);
        ReflectionHelpers.setStaticField(BlankActivity.class, "mContext", null);
        // NotificationView gets a new instance from its no-argument constructor, reached by
        // reflection, rather than being set to null.
        Constructor<NotificationView> c = NotificationView.class.getDeclaredConstructor();
        c.setAccessible(true);
        ReflectionHelpers.setStaticField(NotificationView.class, "instance", c.newInstance());
        // The shared notification list and the started flag are emptied as well.
        NotificationsListenerService._notifications.clear();
        LockActivity.started = false;
    }

    protected SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    /** LockScreenService started as Android starts it: the lock shows as an overlay window. */
    protected ServiceController<LockScreenService> startLockService() {
        ServiceController<LockScreenService> c =
                Robolectric.buildService(LockScreenService.class).create().startCommand(0, 1);
        idle();
        return c;
    }

    /** The lock screens added as windows of their own (activity windows left out). */
    protected List<View> overlayViews() {
        ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        List<View> views = new ArrayList<>();
        for (View v : wm.getViews()) {
            // The window manager lists every added view, including activity windows; only
            // LockerView instances count as lock screens.
            if (v instanceof LockerView) views.add(v);
        }
        return views;
    }

    protected View lockerView() {
        // getInsntance is the Locker singleton's accessor.
        return Locker.getInsntance().getLockerView();
    }

    protected TouchViewPager pager() {
        return (TouchViewPager) lockerView().findViewById(R.id.viewpager);
    }

    protected static void idle() {
        // idle() runs only the tasks due now, while idleFor also advances the clock by ms.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}

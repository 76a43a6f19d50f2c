/*
 * Gives the Home*Test classes a fresh PreferencesHelper singleton and inline AsyncTask execution
 * before each test. It also provides helpers that grant the launcher's preconditions, advance the
 * paused main looper, and click or find views. Tests store the preferences they need before
 * calling setUpHome and idle after each gesture so posted work runs.
 */
package com.jalrilio.neon3d.neon;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.jalrilio.neon3d.neon.common.PreferencesHelper;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSettings;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.Executor;

import static org.robolectric.Shadows.shadowOf;

/** Shared set-up of the Home*Test classes: fresh singletons and a few user gestures. */
public abstract class HomeTestBase {
    protected static final String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.GET_ACCOUNTS, Manifest.permission.CAMERA};
    protected Application app;

    @Before
    public void resetStatics() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Clearing the singleton makes the next pref() build a new helper for this test's
        // application instead of reusing one from an earlier test.
        setStatic(PreferencesHelper.class, "_instance", null);
        // the pattern screens check in an AsyncTask: run it at once
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                command.run();
            }
        });
    }

    /**
     * Writes a static field by reflection, private ones included; the null target is what makes
     * the write static.
     */
    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    protected PreferencesHelper pref() {
        return PreferencesHelper.getInstance(app);
    }

    protected void setCanWrite(boolean allowed) {
        // Sets the WRITE_SETTINGS app op for this app's uid and package to MODE_ALLOWED or
        // MODE_ERRORED.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** The launcher of a user who accepted the policy and granted every permission. */
    protected HomeActivity setUpHome() {
        // Permissions, overlay drawing and the policy flag are all set before the activity is
        // built, since setup() runs its creation and resume.
        shadowOf(app).grantPermissions(PERMISSIONS);
        ShadowSettings.setCanDrawOverlays(true);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("policy_accepted_new", true).commit();
        return Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    protected static void idle(long millis) {
        // Advances the main looper's clock by millis, running each task that falls due within that
        // span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // The 10 ms idle after each click lets work posted by the click handler run before the
        // test checks.
        idle(10);
    }

    protected static View viewWithText(Activity activity, String text) {
        ArrayList<View> views = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
        // Returns the first view whose text matches and throws IndexOutOfBoundsException when none
        // does.
        return views.get(0);
    }

    protected static CharSequence summary(Activity activity, int row) {
        // The summary is the subtitle TextView inside the row view whose id is row.
        return ((TextView) activity.findViewById(row).findViewById(R.id.subtitle)).getText();
    }
}

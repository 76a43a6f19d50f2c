/*
 * Checks where each entry of HomeActivity leads. Robolectric shadows stand in for the store, the
 * settings screens, the notification listener setting and the phone maker. Entries are reached
 * through click with their ids, and dialogs through the latest AlertDialog. reviewLayout reads the
 * review dialog's custom view by child index, so these tests fix its order: the rating bar, the
 * feedback field, then the control that sends the feedback.
 */
package com.jalrilio.neon3d.neon;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RatingBar;

import com.jalrilio.neon3d.neon.services.NotificationsListenerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeLinksTest extends HomeTestBase {
    /**
     * The component the autostart entry is expected to open. Only the test that needs it registers
     * it in the shadow package manager.
     */
    private static final ComponentName AUTOSTART = new ComponentName("com.miui.securitycenter",
            "com.miui.permcenter.autostart.AutoStartManagementActivity");

    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void press(int which) {
        dialog().getButton(which).performClick();
        idle(10);
    }

    private static ViewGroup reviewLayout() {
        return (ViewGroup) shadowOf(dialog()).getView();
    }

    private void grantNotificationAccess() {
        // Lists this app's listener service in the secure setting, where the activity is expected
        // to look for notification access.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(app, NotificationsListenerService.class).flattenToString());
    }

    @Test
    public void eachLinkOpensWhatItsCodeOpens() {
        ShadowBuild.setManufacturer("Xiaomi");
        // The manufacturer together with the registered screen makes the autostart entry open that
        // screen, not just show information.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(AUTOSTART);
        HomeActivity home = setUpHome();
        String pkg = app.getPackageName();

        click(home, 51);
        assertEquals("How is your experience, Does this app deserve a 5-star?", shadowOf(dialog()).getTitle());
        ((RatingBar) reviewLayout().getChildAt(0)).setRating(5);
        // A rating of 5 closes the dialog at once and opens the store page for this package.
        assertFalse(dialog().isShowing());
        assertEquals("market://details?id=" + pkg, shadowOf(home).getNextStartedActivity().getDataString());

        click(home, 52);
        ShadowActivity.IntentForResult share = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, share.intent.getAction());
        // The share entry starts, for a result, a chooser that wraps an ACTION_SEND intent.
        assertEquals(Intent.ACTION_SEND, ((Intent) share.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        viewWithText(home, "More apps").performClick();
        assertEquals("market://search?q=pub:Sample Studio", shadowOf(home).getNextStartedActivity().getDataString());

        click(home, 53);
        assertEquals("Got It", dialog().getButton(DialogInterface.BUTTON_POSITIVE).getText());
        press(DialogInterface.BUTTON_POSITIVE);
        // The dialog after entry 53 is only acknowledged, and the lock stays off.
        assertFalse(pref().isLockEnabled());

        click(home, 4);
        assertEquals(Settings.ACTION_SECURITY_SETTINGS, shadowOf(home).getNextStartedActivity().getAction());
        // Besides opening security settings, entry 4 shows the summary string as a toast.
        assertEquals(home.getString(R.string.disable_lock_screen_summary), ShadowToast.getTextOfLatestToast());

        click(home, 8);
        press(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult access = shadowOf(home).getNextStartedActivityForResult();
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", access.intent.getAction());
        grantNotificationAccess();
        // Access is granted before the result returns, so the check on return finds it, turns the
        // notification option on and ticks check box 108.
        shadowOf(home).receiveResult(access.intent, 0, null);
        assertTrue(pref().isNotificationEnabled());
        assertTrue(((CheckBox) home.findViewById(108)).isChecked());

        click(home, R.id.image_notification);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(AUTOSTART, shadowOf(home).getNextStartedActivity().getComponent());
    }

    @Test
    public void theLaunchReviewOpensOnTheFifthStartAndALowRatingAsksForFeedback() {
        // Four launches show no review dialog; the fifth does.
        for (int i = 0; i < 4; i++)
            setUpHome();
        assertNull(dialog());
        HomeActivity home = setUpHome();
        assertEquals("How was your experience with us?", shadowOf(dialog()).getTitle());

        ((RatingBar) reviewLayout().getChildAt(0)).setRating(3);
        // A rating of 3 reveals the feedback field. The control at index 2 then sends it through a
        // chooser whose inner intent carries the typed text.
        EditText feedback = (EditText) reviewLayout().getChildAt(1);
        assertEquals(View.VISIBLE, feedback.getVisibility());
        feedback.setText("Too dark");
        reviewLayout().getChildAt(2).performClick();
        assertFalse(dialog().isShowing());
        Intent mail = shadowOf(home).getNextStartedActivityForResult().intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Too dark", mail.getStringExtra(Intent.EXTRA_TEXT));

        // After the fifth launch, a further launch leaves no review dialog showing.
        setUpHome();
        assertFalse(dialog().isShowing());
    }

    @Test
    public void rateFallsBackToTheWebStoreWithoutAStoreApp() {
        HomeActivity home = setUpHome();
        Intent web = new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://play.google.com/store/apps/details?id=" + app.getPackageName()));
        ComponentName browser = new ComponentName("web", "web.Browser");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, filter);
        // With checkActivities on, starting an intent that no registered activity handles fails.
        // So the store intent is refused and the http page, handled by the fake browser, is opened
        // instead.
        shadowOf(app).checkActivities(true);
        click(home, 51);
        ((RatingBar) reviewLayout().getChildAt(0)).setRating(5);
        assertEquals(web.getData(), shadowOf(home).getNextStartedActivity().getData());
    }

    @Test
    public void notificationRowNeedsAccessAndLaterLeavesItOff() {
        HomeActivity home = setUpHome();
        click(home, 8);
        // Declining the access dialog keeps the option off, the box unticked and the summary
        // "Disabled".
        press(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(pref().isNotificationEnabled());
        assertFalse(((CheckBox) home.findViewById(108)).isChecked());
        assertEquals("Disabled", summary(home, 8));

        grantNotificationAccess();
        // With access already in place, the click alone turns the option on.
        click(home, 8);
        assertTrue(pref().isNotificationEnabled());
        assertEquals("Enabled", summary(home, 8));
    }

    @Test
    public void theAutostartButtonHidesOnUnknownPhonesAndOnlyInformsWithoutTheScreen() {
        ImageButton button = setUpHome().findViewById(R.id.image_notification);
        // On the default test manufacturer the button is INVISIBLE.
        assertEquals(View.INVISIBLE, button.getVisibility());

        ShadowBuild.setManufacturer("Xiaomi");
        HomeActivity home = setUpHome();
        button = home.findViewById(R.id.image_notification);
        assertEquals(View.VISIBLE, button.getVisibility());
        assertNotNull(button.getColorFilter());
        button.performClick();
        idle(10);
        assertEquals("Got it", dialog().getButton(DialogInterface.BUTTON_POSITIVE).getText());
        press(DialogInterface.BUTTON_POSITIVE);
        // Without the autostart screen registered, acknowledging only clears need_start in the
        // advance preferences and starts no activity.
        assertFalse(home.getSharedPreferences("advance", 0).getBoolean("need_start", true));
        assertNull(shadowOf(home).getNextStartedActivity());
    }
}

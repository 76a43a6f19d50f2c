/*
 * Drives HomeActivity's welcome flow under Robolectric, with shadows acting as the system: they
 * grant or refuse permissions, answer the overlay and write-settings screens, and press dialog
 * buttons. One test walks the whole chain from the policy dialog to an enabled lock, then checks
 * that a second launch skips the welcome. Another covers refused permissions, the fallback to the
 * app's settings page, and the exit when the rationale is declined. The last shows that accepting
 * the policy alone does not keep the welcome away while permissions are still missing.
 */
package com.jalrilio.neon3d.neon;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.jalrilio.neon3d.neon.services.ScreenRecieverService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeFirstStartTest extends HomeTestBase {

    /**
     * Presses a button on the latest dialog, then idles so the activity's response is in place
     * before the next assertion.
     */
    private static void clickDialog(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        idle(10);
    }

    @Test
    public void firstStartWalksThePermissionChainThenEnablesTheLock() {
        setCanWrite(false);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertEquals(View.VISIBLE, home.findViewById(R.id.welcome).getVisibility());

        TextView agreement = home.findViewById(R.id.text_agreement);
        Spanned text = (Spanned) agreement.getText();
        // Invokes the first clickable span of the agreement text directly, and the next assertion
        // expects the privacy policy dialog.
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(agreement);
        idle(10);
        assertEquals("Privacy Policy", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // The negative button closes the policy dialog without leaving the welcome, which the
        // button checks below depend on.
        clickDialog(DialogInterface.BUTTON_NEGATIVE);

        Button done = home.findViewById(R.id.btn_done);
        assertEquals("Allow Permssion", done.getText());
        done.performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(home).getLastRequestedPermission();
        // The activity is expected to request its permissions with code 33331; the result is fed
        // back by hand with the same code.
        assertEquals(33331, request.requestCode);
        shadowOf(app).grantPermissions(request.requestedPermissions);
        // new int[4] holds four zeros, and zero is PERMISSION_GRANTED, so all four requested
        // permissions count as granted.
        home.onRequestPermissionsResult(33331, request.requestedPermissions, new int[4]);

        // The dialog that follows the grant leads, through its positive button, to the overlay
        // settings screen.
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult overlay = shadowOf(home).getNextStartedActivityForResult();
        assertEquals("android.settings.action.MANAGE_OVERLAY_PERMISSION", overlay.intent.getAction());
        // The result code stays RESULT_CANCELED, so the test expects the activity to check the
        // overlay permission itself rather than trust the code.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(home).receiveResult(overlay.intent, Activity.RESULT_CANCELED, null);

        ShadowActivity.IntentForResult write = shadowOf(home).getNextStartedActivityForResult();
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", write.intent.getAction());
        setCanWrite(true);
        shadowOf(home).receiveResult(write.intent, Activity.RESULT_CANCELED, null);
        // With every grant in place, the button switches to the final step.
        assertEquals("Let's GO", done.getText());

        done.performClick();
        idle(500);
        // The final click is expected to turn the lock on and start ScreenRecieverService.
        assertTrue(pref().isLockEnabled());
        assertEquals(ScreenRecieverService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(View.GONE, home.findViewById(R.id.welcome).getVisibility());

        // A second launch on the same preferences confirms that the finished welcome is
        // remembered.
        HomeActivity again = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertEquals(View.GONE, again.findViewById(R.id.welcome).getVisibility());
    }

    @Test
    public void refusedPermissionsAreAskedAgainOnlyWithARationaleElseSentToAppSettings() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Button done = home.findViewById(R.id.btn_done);
        done.performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(home).getLastRequestedPermission();
        // -1 is PERMISSION_DENIED for each of the four permissions.
        home.onRequestPermissionsResult(33331, request.requestedPermissions, new int[]{-1, -1, -1, -1});
        assertEquals("Still Needs Permssion", done.getText());
        // The overlay step is still offered after a refusal, and returning from it leaves the
        // button asking for permission.
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult overlay = shadowOf(home).getNextStartedActivityForResult();
        shadowOf(home).receiveResult(overlay.intent, Activity.RESULT_CANCELED, null);
        assertEquals("Still Needs Permssion", done.getText());

        // With no rationale to show, the next press opens a dialog whose positive button sends the
        // user to this app's details page in system settings.
        done.performClick();
        assertEquals("Requires Permission!!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        Intent details = shadowOf(home).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:" + app.getPackageName(), details.getDataString());

        // Once a rationale is allowed for every permission, a press requests again instead of
        // going to settings, as the new request object shows.
        for (String permission : PERMISSIONS)
            shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
        done.performClick();
        assertTrue(request != shadowOf(home).getLastRequestedPermission());
        home.onRequestPermissionsResult(33331, request.requestedPermissions, new int[]{-1, -1, -1, -1});
        // Declining the dialog that follows the second refusal finishes the activity.
        clickDialog(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(home.isFinishing());
    }

    @Test
    public void agreeingToThePolicyAcceptsButMissingPermissionsBringTheWelcomeBack() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        TextView agreement = home.findViewById(R.id.text_agreement);
        Spanned text = (Spanned) agreement.getText();
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(agreement);
        idle(10);
        // Accepting the policy hides the welcome and stores policy_accepted_new.
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        idle(500);
        assertEquals(View.GONE, home.findViewById(R.id.welcome).getVisibility());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("policy_accepted_new", false));

        // A fresh activity, with permissions never granted in this test, shows the welcome again
        // at the permission step.
        HomeActivity again = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertEquals(View.VISIBLE, again.findViewById(R.id.welcome).getVisibility());
        assertEquals(View.VISIBLE, again.findViewById(R.id.permission_text).getVisibility());
        assertEquals("Allow Permssion", ((Button) again.findViewById(R.id.btn_done)).getText());
    }
}

/*
 * Drives the launcher's lock switch through Robolectric and checks the preference, the label and
 * the service that is started or stopped. Without a PIN a click flips the lock at once. With a PIN
 * stored and lock style 0, turning the lock off first opens SecureActivity for a result, and only
 * that screen clears the preference. Each test builds that screen itself from the captured intent
 * and hands its result back to HomeActivity by hand, because separately built activities are not
 * linked to each other.
 */
package com.jalrilio.neon3d.neon;

import android.app.Activity;
import android.widget.TextView;

import com.jalrilio.neon3d.neon.services.ScreenRecieverService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeLockToggleTest extends HomeTestBase {

    @Test
    public void theToggleEnablesAndDisablesTheLock() {
        HomeActivity home = setUpHome();
        TextView tvLock = home.findViewById(R.id.tv_lock);
        assertEquals("Enable Lock Screen", tvLock.getText());

        // The icon and the label both act as the toggle: this click enables the lock and starts
        // ScreenRecieverService, and the click on tv_lock below disables it and stops the service.
        click(home, R.id.image_icon);
        assertTrue(pref().isLockEnabled());
        assertEquals("Lock Screen Enabled", tvLock.getText());
        assertEquals(ScreenRecieverService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());

        click(home, R.id.tv_lock);
        assertFalse(pref().isLockEnabled());
        assertEquals("Enable Lock Screen", tvLock.getText());
        assertEquals(ScreenRecieverService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void withAPinDisablingGoesThroughTheSecurityScreen() {
        // Stored before setUpHome so HomeActivity starts with the lock on and a PIN to check.
        pref().setLockEnabled(true);
        pref().setPinPassword("1234");
        pref().setLockStyle(0);
        HomeActivity home = setUpHome();
        click(home, R.id.image_icon);
        // Still enabled at this point: with a PIN stored, the click only asks for it.
        assertTrue(pref().isLockEnabled());
        ShadowActivity.IntentForResult verify = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(SecureActivity.class.getName(), verify.intent.getComponent().getClassName());
        assertTrue(verify.intent.getBooleanExtra("unlock", false));

        SecureActivity secure = Robolectric.buildActivity(SecureActivity.class, verify.intent).setup().get();
        idle(10);
        for (int key : new int[]{R.id.btn_key_1, R.id.btn_key_2, R.id.btn_key_3, R.id.btn_key_4})
            click(secure, key);
        // The fourth digit completes the PIN, and 600 ms of looper time are idled before the
        // screen is expected to have finished.
        idle(600);
        assertTrue(secure.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(secure).getResultCode());
        assertFalse(pref().isLockEnabled());
        assertEquals("com.lock.DISABLE", shadowOf(app).getBroadcastIntents().get(0).getAction());

        // Home only refreshes its label from the delivered result; SecureActivity had already
        // cleared the preference and sent the broadcast.
        shadowOf(home).receiveResult(verify.intent, Activity.RESULT_OK, null);
        assertEquals("Enable Lock Screen", ((TextView) home.findViewById(R.id.tv_lock)).getText());
    }

    @Test
    public void leavingTheSecurityScreenWithoutThePinKeepsTheLock() {
        pref().setLockEnabled(true);
        pref().setPinPassword("1234");
        pref().setLockStyle(0);
        HomeActivity home = setUpHome();
        click(home, R.id.tv_lock);
        ShadowActivity.IntentForResult verify = shadowOf(home).getNextStartedActivityForResult();
        SecureActivity secure = Robolectric.buildActivity(SecureActivity.class, verify.intent).setup().get();
        idle(10);
        // With one digit typed, the first cancel press does not leave the screen. The second, on
        // an empty keypad, finishes it with RESULT_CANCELED and leaves the lock on.
        click(secure, R.id.btn_key_1);
        click(secure, R.id.tv_keypad_cancel);
        assertFalse(secure.isFinishing());
        click(secure, R.id.tv_keypad_cancel);
        assertTrue(secure.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(secure).getResultCode());
        assertTrue(pref().isLockEnabled());

        shadowOf(home).receiveResult(verify.intent, Activity.RESULT_CANCELED, null);
        assertEquals("Lock Screen Enabled", ((TextView) home.findViewById(R.id.tv_lock)).getText());
    }
}

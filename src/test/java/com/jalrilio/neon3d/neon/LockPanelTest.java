/*
 * Checks that on a device with no camera flash a tap on the slide-up panel's flash button hides
 * the name text and shows the no-flash note, and that the swap reverses after 3000 ms.
 */
package com.jalrilio.neon3d.neon;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.view.View;

import org.junit.Test;

/** Slide-up panel: the flash button of a device without a flash. */
public class LockPanelTest extends LockBaseTest {

    @Test
    public void withoutAFlashTheFlashButtonShowsTheNoFlashNoteForThreeSeconds() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, false);
        startLockService();
        lockerView().findViewById(R.id.im_slideup_flash).performClick();
        assertEquals(View.VISIBLE, lockerView().findViewById(R.id.tv_no_flash).getVisibility());
        assertEquals(View.GONE, lockerView().findViewById(R.id.tvname).getVisibility());
        // Advances the looper clock by the full three seconds so the delayed restore runs.
        idleFor(3000);
        assertEquals(View.GONE, lockerView().findViewById(R.id.tv_no_flash).getVisibility());
        assertEquals(View.VISIBLE, lockerView().findViewById(R.id.tvname).getVisibility());
    }
}

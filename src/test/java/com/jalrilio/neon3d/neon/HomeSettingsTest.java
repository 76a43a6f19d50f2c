/*
 * Drives the settings sheet of HomeActivity row by row, addressing rows by numeric view ids, and
 * checks what each kind of row writes to PreferencesHelper. Switch rows flip a boolean and a check
 * box whose id is the row id plus 100. Colour rows open a ColorPicker dialog, text rows open an
 * EditText dialog that refuses blank input, and the speed row opens a popup menu. Two tests look
 * getters up by name through reflection, so one loop can cover many rows.
 */
package com.jalrilio.neon3d.neon;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.jalrilio.neon3d.neon.common.PreferencesHelper;
import com.larswerkman.holocolorpicker.ColorPicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeSettingsTest extends HomeTestBase {

    /**
     * Robolectric keeps the most recently shown AlertDialog, so this returns the dialog the last
     * click opened.
     */
    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Idles 10 ms after the press so the dialog's handlers and dismissal have run before the test
     * checks them.
     */
    private static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        idle(10);
    }

    @Test
    public void theSheetOpensStoresEachKindOfRowAndCloses() {
        HomeActivity home = setUpHome();
        click(home, R.id.ib_settings);
        assertEquals(View.VISIBLE, home.findViewById(R.id.layout_slide).getVisibility());

        click(home, 6);
        assertFalse(pref().isVibrate());
        // Row 6's check box has id 106, which is the row id plus 100.
        assertFalse(((CheckBox) home.findViewById(106)).isChecked());
        assertEquals("Disabled", summary(home, 6));

        click(home, 13);
        ColorPicker picker = (ColorPicker) shadowOf(dialog()).getView();
        picker.setColor(0xFF00FF00);
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(picker.getColor(), pref().getTimeTextColor());

        click(home, 22);
        AlertDialog edit = dialog();
        EditText field = (EditText) shadowOf(edit).getView();
        // Whitespace alone counts as empty and the dialog stays open. The next entry is stored
        // with its outer spaces trimmed.
        field.setText("  ");
        press(edit, DialogInterface.BUTTON_POSITIVE);
        assertTrue(edit.isShowing());
        field.setText(" Night shift ");
        press(edit, DialogInterface.BUTTON_POSITIVE);
        assertFalse(edit.isShowing());
        assertEquals("Night shift", pref().getLockScreenText());

        // The popup items map to speeds 0 to 3 in this order.
        int[] speeds = {R.id.slow, R.id.medium, R.id.fast, R.id.fastest};
        for (int i = 0; i < speeds.length; i++) {
            click(home, 34);
            ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(speeds[i], 0);
            assertEquals(i, pref().getAnimSpeed());
        }

        viewWithText(home, "Close").performClick();
        // The check waits 1000 ms of looper time after Close before it expects the sheet to be
        // GONE.
        idle(1000);
        assertEquals(View.GONE, home.findViewById(R.id.layout_slide).getVisibility());
    }

    @Test
    public void noActionBarCoversTheTitleRow() {
        assertNull(setUpHome().getActionBar());
    }

    @Test
    public void eachSwitchRowTogglesItsOwnPreference() throws Exception {
        HomeActivity home = setUpHome();
        // Each getters[i] names the PreferencesHelper method behind rows[i]. Row 42 is toggled
        // before row 41 because switching 41 is what greys 42 out for the check at the end.
        int[] rows = {2, 3, 6, 7, 11, 21, 32, 42, 41};
        String[] getters = {"isEmergencyEnabled", "canLockHomeKey", "isVibrate", "isSound", "isIs24",
                "isCustomText", "isAutoColor", "isCustomStatus", "isStatusBarVisible"};
        for (int i = 0; i < rows.length; i++) {
            // The value is read before each click, so the test holds whatever the defaults are;
            // the getter's name serves as the assertion message.
            boolean before = (Boolean) PreferencesHelper.class.getMethod(getters[i]).invoke(pref());
            click(home, rows[i]);
            assertEquals(getters[i], !before, PreferencesHelper.class.getMethod(getters[i]).invoke(pref()));
            assertEquals(!before, ((CheckBox) home.findViewById(100 + rows[i])).isChecked());
        }
        assertEquals("Disabled", summary(home, 2));
        // hiding the status bar greys out its custom-status row
        assertFalse(home.findViewById(42).isEnabled());
    }

    @Test
    public void colourRowsStartAtTheStoredColourAndStoreOnlyWhenSet() throws Exception {
        pref().setDateTextColor(0xFF0000FF);
        HomeActivity home = setUpHome();
        int[] rows = {14, 23, 43};
        String[] getters = {"getDateTextColor", "getStatusTextColor", "getStatusBgColor"};
        // -1 is the same int as 0xFFFFFFFF, so both status rows are expected to open on opaque
        // white, while the date row opens on the blue stored above.
        int[] starts = {0xFF0000FF, 0xFFFFFFFF, -1};
        for (int i = 0; i < rows.length; i++) {
            click(home, rows[i]);
            ColorPicker picker = (ColorPicker) shadowOf(dialog()).getView();
            assertEquals(starts[i], picker.getOldCenterColor());
            picker.setColor(0xFFFF0000);
            // The negative button leaves the stored colour different from the picked one; the row
            // is then reopened and the positive button stores the colour.
            press(dialog(), DialogInterface.BUTTON_NEGATIVE);
            assertFalse(PreferencesHelper.class.getMethod(getters[i]).invoke(pref()).equals(picker.getColor()));
            click(home, rows[i]);
            picker = (ColorPicker) shadowOf(dialog()).getView();
            picker.setColor(0xFFFF0000);
            press(dialog(), DialogInterface.BUTTON_POSITIVE);
            assertEquals(picker.getColor(), PreferencesHelper.class.getMethod(getters[i]).invoke(pref()));
        }
    }

    @Test
    public void theSlideTextRowShowsTheStoredTextAndRefusesAnEmptyOne() {
        HomeActivity home = setUpHome();
        click(home, 24);
        AlertDialog edit = dialog();
        EditText field = (EditText) shadowOf(edit).getView();
        // The dialog opens on the stored default text. An empty entry keeps it open, and
        // cancelling keeps the old value.
        assertEquals("slide to unlock", field.getText().toString());
        field.setText("");
        press(edit, DialogInterface.BUTTON_POSITIVE);
        assertTrue(edit.isShowing());
        press(edit, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(edit.isShowing());
        assertEquals("slide to unlock", pref().getSliderLock());

        click(home, 24);
        ((EditText) shadowOf(dialog()).getView()).setText("swipe up");
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("swipe up", pref().getSliderLock());
    }
}

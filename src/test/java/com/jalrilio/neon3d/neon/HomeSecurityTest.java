/*
 * Exercises SecureActivity, the keypad and pattern screen that guards the security settings, both
 * when it sets a new secret and when it checks a stored one. Private helpers turn a PIN string
 * into key clicks, read the keypad title and replay a pattern as touch events. sha1 produces the
 * value the pattern screen stores, so a test can compare or preset it. Steps are followed by
 * looper idling because the screen's resets and results come after delays; a passed check shows
 * the fragment tagged "SECURITY" together with the action bar.
 */
package com.jalrilio.neon3d.neon;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.larswerkman.holocolorpicker.ColorPicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import haibison.android.lockpattern.widget.LockPatternUtils;
import haibison.android.lockpattern.widget.LockPatternView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeSecurityTest extends HomeTestBase {
    /**
     * Indexed by digit, so KEYS[d] is the button for digit d.
     */
    private static final int[] KEYS = {R.id.btn_key_0, R.id.btn_key_1, R.id.btn_key_2, R.id.btn_key_3,
            R.id.btn_key_4, R.id.btn_key_5, R.id.btn_key_6, R.id.btn_key_7, R.id.btn_key_8, R.id.btn_key_9};

    private static SecureActivity open() {
        SecureActivity secure = Robolectric.buildActivity(SecureActivity.class).setup().get();
        idle(10);
        return secure;
    }

    /**
     * Each character's offset from '0' picks the key: "1234" clicks KEYS[1] through KEYS[4]. A
     * non-digit character would index outside the array.
     */
    private static void type(Activity activity, String pin) {
        for (char digit : pin.toCharArray())
            click(activity, KEYS[digit - '0']);
    }

    private static String title(Activity activity) {
        return ((TextView) activity.findViewById(R.id.keypad_title)).getText().toString();
    }

    /** Draws through the cells numbered 0..8 row by row, as a finger would. */
    private static void draw(Activity activity, int... cells) {
        LockPatternView view = activity.findViewById(R.id.patternView);
        float cellWidth = view.getWidth() / 3f;
        float cellHeight = view.getHeight() / 3f;
        // The loop runs one step past the last cell so that ACTION_UP lands on the last cell
        // again: for cells 0, 1, 2 it sends DOWN on 0, MOVE on 1, MOVE on 2 and UP on 2.
        for (int i = 0; i <= cells.length; i++) {
            int cell = cells[Math.min(i, cells.length - 1)];
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == cells.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // Each cell is hit at its centre: cell 5 is column 5 % 3 = 2 and row 5 / 3 = 1, so x =
            // 2.5 × cellWidth and y = 1.5 × cellHeight.
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action,
                    (cell % 3 + 0.5f) * cellWidth, (cell / 3 + 0.5f) * cellHeight, 0));
        }
        idle(10);
    }

    /**
     * Maps each cell number to Cell.of(row, column) the same way draw places it, so sha1(0, 1, 2,
     * 5) matches the pattern traced by draw(activity, 0, 1, 2, 5).
     */
    private static char[] sha1(int... cells) {
        List<LockPatternView.Cell> pattern = new ArrayList<>();
        for (int cell : cells)
            pattern.add(LockPatternView.Cell.of(cell / 3, cell % 3));
        return LockPatternUtils.patternToSha1(pattern).toCharArray();
    }

    @Test
    public void aNewPasscodeIsStoredThenAskedForBeforeTheSettings() {
        HomeActivity home = setUpHome();
        // The row with id 5 opens SecureActivity for a result; the screen is then built from that
        // intent, since nothing starts it on its own.
        click(home, 5);
        ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
        SecureActivity secure = Robolectric.buildActivity(SecureActivity.class, started.intent).setup().get();
        idle(10);
        assertTrue(secure.getActionBar().isShowing());
        LinearLayout rows = secure.findViewById(R.id.lin_passcode);
        // The passcode rows must appear with their ids in this order, and on fresh preferences row
        // 1 carries the check mark.
        int[] order = {1, 4, 2, 3, 5};
        for (int i = 0; i < order.length; i++)
            assertEquals(order[i], rows.getChildAt(i).getId());
        assertEquals(View.VISIBLE, rows.findViewById(1).findViewById(R.id.img_item).getVisibility());

        click(secure, 2);
        assertFalse(secure.getActionBar().isShowing());
        type(secure, "1234");
        // The 1500 ms idle lets the screen switch to the confirmation prompt before the second
        // entry.
        idle(1500);
        assertEquals("Enter the passcode again", title(secure));
        type(secure, "1234");
        assertEquals("1234", pref().getPinPassword());
        assertEquals(0, pref().getLockStyle());
        assertTrue(secure.isFinishing());
        // Even a cancelled result leaves row 5 reading "On", so the summary follows what was
        // stored rather than the result code.
        shadowOf(home).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertEquals("On", summary(home, 5));

        SecureActivity verify = open();
        // The fourth digit is clicked without click's 10 ms idle, so the shake animation on
        // keypad_indicate is checked while it is still attached. The 1000 ms idle then clears the
        // dots.
        type(verify, "999");
        verify.findViewById(KEYS[9]).performClick();
        assertNotNull(verify.findViewById(R.id.keypad_indicate).getAnimation());
        idle(1000);
        assertFalse(verify.findViewById(R.id.keydot_1).isSelected());
        assertEquals("Cancel", ((TextView) verify.findViewById(R.id.tv_keypad_cancel)).getText().toString());
        assertFalse(verify.getActionBar().isShowing());
        type(verify, "1234");
        idle(600);
        // A correct PIN replaces the keypad with the fragment tagged "SECURITY" and shows the
        // action bar, whose home item closes the screen.
        assertNotNull(verify.getFragmentManager().findFragmentByTag("SECURITY"));
        assertTrue(verify.getActionBar().isShowing());
        shadowOf(verify).clickMenuItem(android.R.id.home);
        assertTrue(verify.isFinishing());
    }

    @Test
    public void aMismatchedConfirmationAsksForANewPasscode() {
        SecureActivity secure = open();
        click(secure, 2);
        type(secure, "1234");
        idle(1500);
        assertEquals("Cancel", ((TextView) secure.findViewById(R.id.tv_keypad_cancel)).getText().toString());
        // A confirmation that differs throws the first entry away: nothing is stored, and after
        // 2000 ms the screen asks for a new passcode again.
        type(secure, "5678");
        idle(2000);
        assertEquals("Enter a new passcode", title(secure));
        assertEquals("", pref().getPinPassword());
        type(secure, "4321");
        idle(1500);
        type(secure, "4321");
        assertEquals("4321", pref().getPinPassword());
    }

    @Test
    public void aPatternIsDrawnContinuedRedrawnAndConfirmedWhileAShortOneIsRefused() {
        SecureActivity secure = open();
        // Row 4 switches to pattern entry; done is the button that moves on to confirmation and
        // finally saves.
        click(secure, 4);
        TextView done = secure.findViewById(R.id.done);
        // Three dots are refused. The 1100 ms idle lets the view reset before the next draw.
        draw(secure, 0, 1, 2);
        assertEquals("Connect at least 4 dots. Try again.", title(secure));
        idle(1100);
        draw(secure, 0, 1, 2, 5);
        assertEquals("Pattern recorded", title(secure));
        done.performClick();
        assertEquals("Draw the pattern again to confirm", title(secure));
        // A confirmation that differs in its last dot leaves done disabled, so nothing can be
        // saved.
        draw(secure, 0, 1, 2, 4);
        assertFalse(done.isEnabled());
        idle(1100);
        draw(secure, 0, 1, 2, 5);
        assertEquals("Your new unlock pattern", title(secure));
        done.performClick();
        // The stored value equals the SHA-1 computed from the same cells, and lock style 1 marks a
        // pattern lock.
        assertEquals(new String(sha1(0, 1, 2, 5)), new String(pref().getPattern()));
        assertEquals(1, pref().getLockStyle());
        assertTrue(secure.isFinishing());
    }

    @Test
    public void aStoredPatternIsAskedForAndTheFifthMissCloses() {
        // With a pattern preset, the screen opens in checking mode instead of offering the
        // settings.
        pref().setPattern(sha1(6, 4, 2, 5));
        pref().setLockStyle(1);
        SecureActivity secure = open();
        draw(secure, 0, 1, 2, 5);
        assertEquals("Wrong pattern. Try again.", title(secure));
        assertEquals(LockPatternView.DisplayMode.Wrong,
                ((LockPatternView) secure.findViewById(R.id.patternView)).getDisplayMode());
        idle(1100);
        draw(secure, 6, 4, 2, 5);
        assertNotNull(secure.getFragmentManager().findFragmentByTag("SECURITY"));

        // A fresh screen starts its miss count again: four misses leave it open and the fifth
        // closes it.
        secure = open();
        for (int i = 0; i < 4; i++) {
            draw(secure, 0, 1, 2, 5);
            idle(1100);
        }
        assertFalse(secure.isFinishing());
        draw(secure, 0, 1, 2, 5);
        assertTrue(secure.isFinishing());
    }

    @Test
    public void theSixthWrongPasscodeStopsTheKeypadForThirtySeconds() {
        pref().setPinPassword("1234");
        pref().setLockStyle(0);
        ActivityController<SecureActivity> controller = Robolectric.buildActivity(SecureActivity.class).setup();
        SecureActivity secure = controller.get();
        // Five wrong entries, each followed by a 1000 ms pause, leave the title unchanged; the
        // sixth starts a 30-second block.
        for (int i = 0; i < 5; i++) {
            type(secure, "9999");
            idle(1000);
        }
        assertEquals("Enter passcode", title(secure));
        type(secure, "9999");
        assertEquals("Too many attempts. Wait 30 seconds", title(secure));
        idle(1000);
        assertTrue(title(secure).endsWith(" seconds left"));
        // the keypad takes no passcode while the countdown runs, not even after deleting digits
        for (int i = 0; i < 4; i++)
            click(secure, R.id.tv_keypad_cancel);
        type(secure, "1234");
        idle(600);
        assertNull(secure.getFragmentManager().findFragmentByTag("SECURITY"));
        // leaving the screen ends the countdown with it
        controller.pause().stop().destroy();
        // Idling 2000 ms after destroy runs any countdown step still queued, so a step that
        // outlived the screen would fail the test here.
        idle(2000);
    }

    @Test
    public void aRecreatedSecurityScreenKeepsOneScreenAndAsksNoSecondTime() {
        pref().setPinPassword("1234");
        pref().setLockStyle(0);
        ActivityController<SecureActivity> controller = Robolectric.buildActivity(SecureActivity.class).setup();
        // Recreating before the PIN is typed must not add a second fragment and must keep the
        // action bar hidden.
        controller.recreate();
        idle(10);
        assertEquals(1, controller.get().getFragmentManager().getFragments().size());
        assertFalse(controller.get().getActionBar().isShowing());
        type(controller.get(), "1234");
        idle(600);
        // After a correct PIN, recreation keeps the single "SECURITY" fragment and the action bar,
        // so the PIN is not asked for again.
        controller.recreate();
        idle(10);
        SecureActivity secure = controller.get();
        assertEquals(1, secure.getFragmentManager().getFragments().size());
        assertNotNull(secure.getFragmentManager().findFragmentByTag("SECURITY"));
        assertTrue(secure.getActionBar().isShowing());
    }

    @Test
    public void theSettingsRowsStoreNoneRandomKeyboardAndPasscodeColour() {
        pref().setPinPassword("1234");
        pref().setLockStyle(0);
        SecureActivity secure = open();
        type(secure, "1234");
        idle(600);
        LinearLayout rows = secure.findViewById(R.id.lin_passcode);
        // After unlocking, row 2 carries the check mark that matches the stored PIN style.
        assertEquals(View.VISIBLE, rows.findViewById(2).findViewById(R.id.img_item).getVisibility());

        click(secure, 3);
        assertTrue(pref().isRandomLock());
        click(secure, 5);
        ColorPicker picker = (ColorPicker) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        // The stored colour is compared with what the picker reports, not with the literal set
        // here.
        picker.setColor(0xFF00FFFF);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(10);
        assertEquals(picker.getColor(), pref().getPasscodeThemeColor());

        // Row 1 sets lock style -1 and moves the check mark from row 2 to row 1.
        click(secure, 1);
        assertEquals(-1, pref().getLockStyle());
        assertEquals(View.VISIBLE, rows.findViewById(1).findViewById(R.id.img_item).getVisibility());
        assertEquals(View.INVISIBLE, rows.findViewById(2).findViewById(R.id.img_item).getVisibility());
    }
}

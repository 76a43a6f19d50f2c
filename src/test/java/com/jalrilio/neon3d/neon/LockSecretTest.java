/*
 * Tests the secret pages and the forgotten PIN path. pinLock writes the PIN preferences, reloads
 * the cached helper and starts the service; digits are clicked through KEYS indexed by digit and
 * idleFor gives the check time to run. Six wrong PINs start a 30 s countdown read from the wall
 * clock in PasscodeView's static layout, after which a forget link appears. The pattern is stored
 * as a SHA-1 of its cells and drawn with synthetic touches. Forgetting goes through BlankActivity
 * with "open_forget", which removes the lock only when a "com.google" account exists.
 */
package com.jalrilio.neon3d.neon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrilio.neon3d.neon.common.PreferencesHelper;
import com.jalrilio.neon3d.neon.lockscreen.Locker;
import com.jalrilio.neon3d.neon.services.LockActivity;
import com.jalrilio.neon3d.neon.services.LockScreenService;
import com.jalrilio.neon3d.neon.widget.PasscodeView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import haibison.android.lockpattern.widget.LockPatternUtils;
import haibison.android.lockpattern.widget.LockPatternView;
import haibison.android.lockpattern.widget.LockPatternView.Cell;

/** The PIN page, the pattern page and the forgotten PIN. */
public class LockSecretTest extends LockBaseTest {

    /**
     * random turns on the shuffled pad; colour -1 leaves the keys without a tint, as the colour
     * test below shows.
     */
    private ServiceController<LockScreenService> pinLock(boolean random, int colour) {
        prefs().edit().putInt("pref_sec_lock_style", 0).putString("pref_passcode", "1234")
                .putBoolean("pref_isRandomLock", random).putInt("pref_passcodeThemeColor", colour).commit();
        PreferencesHelper.getInstance(app).reloadPref();
        return startLockService();
    }

    private View view(int id) {
        return lockerView().findViewById(id);
    }

    private void type(String digits) {
        for (char d : digits.toCharArray()) {
            // d - '0' turns a digit character into its KEYS index, so '3' gives KEYS[3],
            // btn_key_3; any non-digit character would fall outside the array.
            view(KEYS[d - '0']).performClick();
        }
        // Gives the check after the last digit, and any unlock or wrong-PIN handling, 500 ms to
        // run.
        idleFor(500);
    }

    private static final int[] KEYS = {R.id.btn_key_0, R.id.btn_key_1, R.id.btn_key_2, R.id.btn_key_3,
            R.id.btn_key_4, R.id.btn_key_5, R.id.btn_key_6, R.id.btn_key_7, R.id.btn_key_8, R.id.btn_key_9};

    @Test
    public void theRightPinUnlocks() {
        ServiceController<LockScreenService> c = pinLock(false, -1);
        type("1234");
        assertTrue(overlayViews().isEmpty());
        assertTrue(shadowOf(c.get()).isStoppedBySelf());
    }

    @Test
    public void aWrongPinShakesTheDotsAndClearsThem() {
        ServiceController<LockScreenService> c = pinLock(false, -1);
        // Clicks "1243" with no idle, so the shake and the filled fourth dot can be seen before
        // the pad clears them a second later.
        for (int k : new int[]{1, 2, 4, 3}) view(KEYS[k]).performClick();
        assertNotNull(view(R.id.keypad_indicate).getAnimation());
        assertTrue(view(R.id.keydot_4).isSelected());
        idleFor(1000);
        assertFalse(view(R.id.keydot_1).isSelected());
        assertEquals("Cancel", ((TextView) view(R.id.tv_keypad_cancel)).getText().toString());
        assertFalse(shadowOf(c.get()).isStoppedBySelf());
        type("1234");
        assertTrue(shadowOf(c.get()).isStoppedBySelf());
    }

    @Test
    public void theSixthWrongPinStartsTheCountdownAndShowsTheForgotLink() {
        ServiceController<LockScreenService> c = pinLock(false, -1);
        // Five wrong PINs keep the forget link hidden; the sixth shows it.
        for (int i = 0; i < 5; i++) type("0000");
        assertEquals(View.GONE, view(R.id.forget).getVisibility());
        type("0000");
        assertEquals(View.VISIBLE, view(R.id.forget).getVisibility());
        assertEquals(View.GONE, view(R.id.tv_forget).getVisibility());
        idleFor(1000);
        // A second into the countdown the title begins with 30 and the wait text.
        assertTrue(((TextView) view(R.id.keypad_title)).getText().toString()
                .startsWith("30 " + app.getString(R.string.more_wait)));
        // The right PIN is ignored while the countdown runs.
        type("1234");
        assertFalse(shadowOf(c.get()).isStoppedBySelf());
        // the countdown reads the wall clock: move its start 30 s back
        PasscodeView pin = ReflectionHelpers.getStaticField(PasscodeView.class, "layout");
        // With startTime 30000 ms back, the next tick finds the countdown over: the link hides,
        // tv_forget shows and the right PIN works again.
        ReflectionHelpers.setField(pin, "startTime", System.currentTimeMillis() - 30000);
        idleFor(1000);
        assertEquals(View.GONE, view(R.id.forget).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.tv_forget).getVisibility());
        type("1234");
        assertTrue(shadowOf(c.get()).isStoppedBySelf());
    }

    @Test
    public void cancelWithNoDigitGoesBackToTheClockPageElseDeletesOne() {
        ServiceController<LockScreenService> c = pinLock(false, -1);
        pager().setCurrentItem(0, false);
        // Cancel with no digit returns from the PIN page to the clock page.
        view(R.id.tv_keypad_cancel).performClick();
        assertEquals(1, pager().getCurrentItem());
        type("19");
        // With "19" typed, cancel deletes the 9, so "234" completes 1234.
        view(R.id.tv_keypad_cancel).performClick();
        type("234");
        assertTrue(shadowOf(c.get()).isStoppedBySelf());
    }

    @Test
    public void theRandomKeyboardShufflesTheDigitsAndEachKeyTypesItsFace() {
        ServiceController<LockScreenService> c = pinLock(true, -1);
        int[] faces = {R.drawable.key_button0, R.drawable.key_button1, R.drawable.key_button2,
                R.drawable.key_button3, R.drawable.key_button4, R.drawable.key_button5,
                R.drawable.key_button6, R.drawable.key_button7, R.drawable.key_button8, R.drawable.key_button9};
        Map<Integer, Integer> keyOfDigit = new HashMap<>();
        boolean shuffled = false;
        for (int k = 0; k < 10; k++) {
            int face = shadowOf(view(KEYS[k]).getBackground()).getCreatedFromResId();
            // binarySearch needs faces in ascending id order; the index found is the digit shown
            // on that key's face.
            int digit = Arrays.binarySearch(faces, face);
            keyOfDigit.put(digit, KEYS[k]);
            shuffled |= digit != k;
        }
        // Ten distinct digits mean the shuffle is a permutation of 0 to 9, and shuffled shows at
        // least one key moved.
        assertEquals(10, keyOfDigit.size());
        assertTrue(shuffled);
        // Typing by face rather than by position still unlocks.
        for (int d : new int[]{1, 2, 3, 4}) view(keyOfDigit.get(d)).performClick();
        idleFor(500);
        assertTrue(shadowOf(c.get()).isStoppedBySelf());
    }

    @Test
    public void thePasscodeColourTintsTheKeysAndNoColourLeavesThemPlain() {
        pinLock(false, 0xFFFF0000);
        // The opaque red colour reaches the keys as a PorterDuffColorFilter and the title as its
        // text colour.
        PorterDuffColorFilter tint = (PorterDuffColorFilter) view(R.id.btn_key_5).getBackground().getColorFilter();
        assertEquals(0xFFFF0000, tint.getColor());
        assertEquals(0xFFFF0000, ((TextView) view(R.id.keypad_title)).getCurrentTextColor());
        Locker.getInsntance().unlockScreen(false);
        pinLock(false, -1);
        // After relocking with -1 the key backgrounds carry no colour filter.
        assertNull(view(R.id.btn_key_5).getBackground().getColorFilter());
    }

    /** Centre pixel of a PIN dot as drawn: a typed digit fills its dot, the others stay rings. */
    private int dotCentre(int id) {
        Drawable d = ((ImageView) view(id)).getDrawable();
        // createBitmap throws when a size is zero or less, so the dot drawable must have an
        // intrinsic size.
        Bitmap b = Bitmap.createBitmap(d.getIntrinsicWidth(), d.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        d.setBounds(0, 0, b.getWidth(), b.getHeight());
        d.draw(new Canvas(b));
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void withAPasscodeColourOnlyTheTypedDigitsFillTheirDots() {
        pinLock(false, 0xFFFF0000);
        view(R.id.btn_key_1).performClick();
        assertEquals(0xFFFF0000, dotCentre(R.id.keydot_1));
        // An untyped dot's centre is fully transparent, the inside of a ring.
        assertEquals(0, Color.alpha(dotCentre(R.id.keydot_2)));
    }

    // Pattern page

    private static final java.util.List<Cell> PATTERN =
            Arrays.asList(Cell.of(0, 0), Cell.of(0, 1), Cell.of(0, 2), Cell.of(1, 2));

    /**
     * Style 1 selects the pattern, compared by its SHA-1; the pager moves to page 0 and idle runs
     * pending work before any touches.
     */
    private ServiceController<LockScreenService> patternLock() {
        prefs().edit().putInt("pref_sec_lock_style", 1)
                .putString("pref_pattern", LockPatternUtils.patternToSha1(PATTERN)).commit();
        ServiceController<LockScreenService> c = startLockService();
        pager().setCurrentItem(0, false);
        idle();
        return c;
    }

    /** Draws the cells with one finger: down on the first, through the others, up on the last. */
    private LockPatternView draw(Cell... cells) {
        LockPatternView v = (LockPatternView) view(R.id.patternView);
        // Each cell is a third of the view, and touches land at cell centres; in a 300 by 300
        // view, row 1 column 2 gives x = 2.5 × 100 = 250 and y = 1.5 × 100 = 150.
        float w = v.getWidth() / 3f, h = v.getHeight() / 3f;
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < cells.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN
                    : i == cells.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // Event times rise by 1 ms per cell; with a single cell only ACTION_DOWN is sent,
            // since index 0 is tested first.
            MotionEvent e = MotionEvent.obtain(t, t + i, action,
                    (cells[i].getColumn() + 0.5f) * w, (cells[i].getRow() + 0.5f) * h, 0);
            v.dispatchTouchEvent(e);
            e.recycle();
        }
        return v;
    }

    @Test
    public void theStoredPatternUnlocks() {
        ServiceController<LockScreenService> c = patternLock();
        draw(PATTERN.toArray(new Cell[0]));
        assertTrue(overlayViews().isEmpty());
        assertTrue(shadowOf(c.get()).isStoppedBySelf());
    }

    @Test
    public void anotherPatternIsShownWrongAndClearedASecondLater() {
        ServiceController<LockScreenService> c = patternLock();
        LockPatternView v = draw(Cell.of(0, 0), Cell.of(1, 1), Cell.of(2, 2));
        // A diagonal that differs from PATTERN is shown as Wrong with the try-again title; a
        // second later the pattern is cleared and the mode returns to Correct.
        assertEquals(LockPatternView.DisplayMode.Wrong, v.getDisplayMode());
        assertEquals(app.getString(R.string.alp_42447968_msg_try_again),
                ((TextView) view(R.id.keypad_title)).getText().toString());
        idleFor(1000);
        assertTrue(v.getPattern().isEmpty());
        assertEquals(LockPatternView.DisplayMode.Correct, v.getDisplayMode());
        assertFalse(shadowOf(c.get()).isStoppedBySelf());
    }

    // Forgot PIN

    private ActivityController<LockActivity> lockedOutActivity() {
        // No overlay permission, so the PIN lock runs in LockActivity before the six failures and
        // the forget tap.
        ShadowSettings.setCanDrawOverlays(false);
        prefs().edit().putInt("pref_sec_lock_style", 0).putString("pref_passcode", "1234").commit();
        ActivityController<LockActivity> c = Robolectric.buildActivity(LockActivity.class).setup();
        forgetAfterSixWrongPins();
        return c;
    }

    private void forgetAfterSixWrongPins() {
        for (int i = 0; i < 6; i++) type("0000");
        // The forget link can be tapped only after the sixth wrong PIN, as the countdown test
        // shows.
        view(R.id.forget).performClick();
    }

    private ActivityController<BlankActivity> blank(boolean googleAccount) {
        Intent next = shadowOf(app).getNextStartedActivity();
        // The forget tap must start BlankActivity with "open_forget" as its lock key.
        assertEquals("open_forget", next.getStringExtra(BlankActivity.EXTRA_LOCK_KEY));
        ActivityController<BlankActivity> c = Robolectric.buildActivity(BlankActivity.class, next);
        // Accounts are added between build and setup so they exist when the activity starts its
        // check.
        if (googleAccount) {
            AccountManager am = AccountManager.get(c.get());
            shadowOf(am).addAuthenticator("com.google");
            shadowOf(am).addAccount(new Account("me@gmail.com", "com.google"));
        }
        c.setup();
        idle();
        return c;
    }

    @Test
    public void theForgotLinkConfirmsTheGoogleAccountAndRemovesTheLock() {
        ActivityController<LockActivity> lock = lockedOutActivity();
        ActivityController<BlankActivity> blank = blank(true);
        // With an account, both activities finish and BlankActivity clears its static instance.
        assertTrue(lock.get().isFinishing());
        assertTrue(blank.get().isFinishing());
        assertNull(BlankActivity.getInstance());
    }

    @Test
    public void forgotPinOnTheOverlayRemovesTheLockAndEndsTheService() {
        ServiceController<LockScreenService> c = pinLock(false, -1);
        forgetAfterSixWrongPins();
        blank(true);
        // On the overlay, forgetting removes the window, clears LockActivity.started and stops the
        // service.
        assertTrue(overlayViews().isEmpty());
        assertFalse(LockActivity.started);
        assertTrue(shadowOf(c.get()).isStoppedBySelf());
    }

    @Test
    public void withoutAGoogleAccountTheLockComesBack() {
        ActivityController<LockActivity> lock = lockedOutActivity();
        ActivityController<BlankActivity> blank = blank(false);
        // Without an account the lock stays: LockActivity is not finishing, started is set and the
        // locker view is visible.
        assertFalse(lock.get().isFinishing());
        assertTrue(blank.get().isFinishing());
        assertTrue(LockActivity.started);
        assertEquals(View.VISIBLE, lockerView().getVisibility());
    }
}

/*
 * Collects a four-digit PIN from an on-screen keypad in two passes, create then confirm, and
 * stores it through the hosting PSecureActivity when both passes match. Key taps go through one
 * shared click listener into mPassword, and onPwdChange updates the dot indicators and the cancel
 * label. A fourth digit triggers onPinLockInserted, which either remembers the first entry and
 * slides the dots out and back in, or compares against it and then saves or shakes. While these
 * animations run, the bAnimIng flag blocks taps, and the typed digits are reset between the
 * slide-out and the slide-in.
 */
package com.jalrilio.neon3d.neon.fragment;

import android.app.Fragment;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.collection.SparseArrayCompat;
import androidx.core.content.ContextCompat;

import com.jalrilio.neon3d.neon.PSecureActivity;
import com.jalrilio.neon3d.neon.R;
import com.jalrilio.neon3d.neon.common.LockUtils;

import java.util.ArrayList;
import java.util.List;

public class SetPassCodeFragment extends Fragment {

    private PSecureActivity activity;
    private View linPinGroup;
    private ImageView mPinStep1;
    private ImageView mPinStep2;
    private ImageView mPinStep3;
    private ImageView mPinStep4;
    private TextView topMessage;

    /**
     * btnIds and resIds are parallel arrays: index i is the key for digit i and its background
     * drawable, so initView and initTheme rely on both having the same order and a length of ten.
     */
    private int[] btnIds = {R.id.btn_key_0, R.id.btn_key_1, R.id.btn_key_2, R.id.btn_key_3, R.id.btn_key_4, R.id.btn_key_5, R.id.btn_key_6, R.id.btn_key_7, R.id.btn_key_8, R.id.btn_key_9};
    private Integer[] resIds = new Integer[]{R.drawable.key_button0, R.drawable.key_button1, R.drawable.key_button2, R.drawable.key_button3, R.drawable.key_button4, R.drawable.key_button5, R.drawable.key_button6, R.drawable.key_button7, R.drawable.key_button8, R.drawable.key_button9};

    private TextView cancel;
    /**
     * Maps each key view id to the digit string it types; initView fills it so that btn_key_3 maps
     * to "3".
     */
    private SparseArrayCompat<String> randoms = new SparseArrayCompat<>(10);
    /**
     * Digits typed in the current pass; reset empties it once the slide-out animation ends.
     */
    public StringBuilder mPassword = new StringBuilder();
    private MODE currentMode = MODE.MODE_CREATE;
    /**
     * First-pass PIN kept for comparison during the confirm pass; null until the first four digits
     * are entered.
     */
    private String enteredPin = null;

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Ignores every tap, including cancel, while a shake or slide animation is running, so
            // the input cannot change under the animation or before reset empties it.
            if (bAnimIng) return;

            // Cancel removes the last digit, so "123" becomes "12"; with nothing typed it abandons
            // PIN creation through the activity.
            if (v.getId() == R.id.tv_keypad_cancel) {
                if (mPassword.length() > 0) {
                    mPassword.delete(mPassword.length() - 1, mPassword.length());
                    onPwdChange(mPassword.toString());
                } else {
                    activity.onPinFailedToCreate();
                }
            } else {
                // Only ids present in randoms append a digit, but onPwdChange still runs to
                // refresh the indicators.
                if (randoms.get(v.getId()) != null) {
                    mPassword.append(randoms.get(v.getId()));
                }
                onPwdChange(mPassword.toString());
            }
        }
    };
    /**
     * Set by shakeView and startAgainAnim and cleared only when the second (slide-in) animation
     * ends.
     */
    private boolean bAnimIng = false;

    enum MODE {
        MODE_CREATE,
        MODE_CONFIRM
    }

    /**
     * Title for the top message; any mode other than MODE_CONFIRM falls back to the create prompt.
     */
    private String getTitleForMode(MODE mode) {
        switch (mode) {
            case MODE_CREATE:
            default: {
                return getString(R.string.create_pass);
            }
            case MODE_CONFIRM: {
                return getString(R.string.confirm_pass);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Assumes the host is a PSecureActivity; any other activity makes this cast throw.
        activity = (PSecureActivity) getActivity();

        View view = inflater.inflate(R.layout.fragment_lock_pin, container, false);
        view.setBackgroundColor(0xff303030);
        initView(view);
        return view;
    }

    private void initView(View v) {
        topMessage = v.findViewById(R.id.keypad_title);
        linPinGroup = v.findViewById(R.id.keypad_indicate);

        mPinStep1 = v.findViewById(R.id.keydot_1);
        mPinStep2 = v.findViewById(R.id.keydot_2);
        mPinStep3 = v.findViewById(R.id.keydot_3);
        mPinStep4 = v.findViewById(R.id.keydot_4);

        cancel = v.findViewById(R.id.tv_keypad_cancel);
        cancel.setOnClickListener(clickListener);

        initTheme(v);

        List<String> ls = new ArrayList<>();

        // Registers the shared listener on each digit key while collecting the strings "0" to "9"
        // in the same order, which the next loop pairs with btnIds into randoms.
        for (int i = 0; i < btnIds.length; i++) {
            v.findViewById(btnIds[i]).setOnClickListener(clickListener);
            ls.add(i + "");
        }

        int iPos = 0;
        for (String s : ls) {
            randoms.put(btnIds[iPos], s);
            iPos++;
        }
    }

    private void initTheme(View v) {

        for (int i = 0; i < btnIds.length; i++) {
            ImageButton btn = v.findViewById(btnIds[i]);

            int resId = resIds[i];

            // Each key gets the drawable from resIds at the same index, and clearing its color
            // filter shows it without any tint it might carry.
            Drawable draw = ContextCompat.getDrawable(activity, resId);

            draw.clearColorFilter();

            // setBackground exists only from JELLY_BEAN on, so when LockUtils.API is lower the
            // deprecated setBackgroundDrawable is used.
            if (LockUtils.API >= Build.VERSION_CODES.JELLY_BEAN)
                btn.setBackground(draw);
            else
                btn.setBackgroundDrawable(draw);
        }
    }

    /**
     * Pin code change, event occurs when clicking on the numeric keys and deleting buttons
     *
     * @param password current password
     */

    public void onPwdChange(String password) {
        // The cancel label changes only at the boundaries: it becomes the clear text with the
        // first digit, stays that way for two and three digits, and returns to the cancel text
        // when the last digit is deleted.
        onStepChange(password.length());
        if (password.length() == 4) {
            onPinLockInserted();
        } else if (password.length() == 1) {
            cancel.setText(R.string.keypad_clear);
        } else if (password.length() == 0) {
            cancel.setText(R.string.keypad_cancel);
        }
    }

    private void onPinLockInserted() {
        // First pass, or no stored PIN: keep the digits and animate to the confirm pass; onAnimEnd
        // then shows the confirm title and empties mPassword.
        if (currentMode == MODE.MODE_CREATE || enteredPin == null) {
            currentMode = MODE.MODE_CONFIRM;
            enteredPin = mPassword.toString();
            startAgainAnim(linPinGroup);
        } else if (currentMode == MODE.MODE_CONFIRM && enteredPin != null) {
            String pin = mPassword.toString();

            // A match saves the PIN in the app preferences and reports success with 0, where the
            // pattern fragment reports 1.
            if (pin.equals(enteredPin)) {

                activity.getAppPreference().setPinPassword(pin);
                activity.onLockCreated(0);
            } else {
                /*Password inconsistency, re-create Password*/
                currentMode = MODE.MODE_CREATE;
                // A mismatch returns to create mode; enteredPin stays set, but the next four
                // digits overwrite it because the create branch runs first.
                topMessage.setText(getTitleForMode(currentMode));
                shakeView(linPinGroup);
            }
        }
    }

    private void shakeView(View v) {
        bAnimIng = true;
        // Moves the dots 10 px right and back; CycleInterpolator(5) repeats that five times over
        // 400 ms, about 80 ms per swing, and the slide animation that follows clears the input.
        Animation shakeAnimation = new TranslateAnimation(0, 10, 0, 0);
        shakeAnimation.setInterpolator(new CycleInterpolator(5));
        shakeAnimation.setDuration(400);
        shakeAnimation.setAnimationListener(
                new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        startAgainAnim(linPinGroup);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                }
        );

        v.startAnimation(shakeAnimation);
    }

    /**
     * Pin code input step changes, updates the dot indicators.
     *
     * @param step current input step
     */
    public void onStepChange(int step) {

        // Clears all four dots before selecting the first step dots, so going from three digits to
        // two deselects the third; step 0, or any value above 4, leaves all of them cleared.
        mPinStep1.setSelected(false);
        mPinStep2.setSelected(false);
        mPinStep3.setSelected(false);
        mPinStep4.setSelected(false);

        // Only the dot for the newest digit gets the zoom animation.
        switch (step) {
            case 1:
                mPinStep1.setSelected(true);
                LockUtils.AnimUtil.animZoom(activity, mPinStep1);
                break;
            case 2:
                mPinStep1.setSelected(true);
                mPinStep2.setSelected(true);
                LockUtils.AnimUtil.animZoom(activity, mPinStep2);
                break;
            case 3:
                mPinStep1.setSelected(true);
                mPinStep2.setSelected(true);
                mPinStep3.setSelected(true);
                LockUtils.AnimUtil.animZoom(activity, mPinStep3);
                break;
            case 4:

                mPinStep1.setSelected(true);
                mPinStep2.setSelected(true);
                mPinStep3.setSelected(true);
                mPinStep4.setSelected(true);
                LockUtils.AnimUtil.animZoom(activity, mPinStep4);
                break;
            default:
                break;
        }
    }


    /**
     * Empties the input and indicators and restores the cancel label, without touching currentMode
     * or enteredPin.
     */
    private void reset() {
        onStepChange(0);
        mPassword.delete(0, mPassword.length());
        cancel.setText(R.string.keypad_cancel);
    }

    private void onAnimEnd() {
        reset();
        topMessage.setText(getTitleForMode(currentMode));
    }

    /**
     * First half of the transition: slides the dot row out, then on end starts the slide-in and
     * resets the input with the title for currentMode. That is the confirm title after a first
     * pass and the create title after a mismatch.
     */
    private void startAgainAnim(final View view) {
        bAnimIng = true;
        Animation mLin3Anim = AnimationUtils.loadAnimation(view.getContext(), R.anim.set_pin_right_out);
        mLin3Anim.setAnimationListener(new Animation.AnimationListener() {

            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {

                startEndAnim(view);
                onAnimEnd();
            }
        });
        view.startAnimation(mLin3Anim);
    }

    /**
     * Second half of the transition; only its end clears bAnimIng, so keypad taps resume once the
     * dots are back in place.
     */
    private void startEndAnim(View view) {

        Animation mLin3Anim = AnimationUtils.loadAnimation(view.getContext(), R.anim.set_pin_in_anim);
        mLin3Anim.setAnimationListener(new Animation.AnimationListener() {

            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                bAnimIng = false;
            }
        });
        view.startAnimation(mLin3Anim);
    }
}

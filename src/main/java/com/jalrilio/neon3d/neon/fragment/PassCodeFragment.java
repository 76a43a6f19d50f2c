/*
 * A four-digit PIN unlock screen. onCreateView inflates the layout, and initView points every
 * digit button and the cancel label at one click listener, which appends the button's digit from
 * randoms to mPassword. Each change goes through onPwdChange, which lights the indicator dots and,
 * at four digits, compares the entry with the PIN in the activity's preferences. A match calls
 * mActivity.remove(true) after 500 ms, and a mismatch shakes the dots and resets. After more than
 * MAX_ATTEMPT misses, a 30-second countdown on mHandler blocks digit input until it clears attempt
 * and startTime.
 */
package com.jalrilio.neon3d.neon.fragment;

import android.app.Fragment;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.collection.SparseArrayCompat;
import androidx.core.content.ContextCompat;

import com.jalrilio.neon3d.neon.PSecureActivity;
import com.jalrilio.neon3d.neon.R;
import com.jalrilio.neon3d.neon.common.LockUtils;

import java.util.ArrayList;
import java.util.List;

public class PassCodeFragment extends Fragment {
    /**
     * Because the check is ++attempt > MAX_ATTEMPT, the first five wrong PINs only shake the dots
     * and the sixth starts the lockout countdown.
     */
    private static final int MAX_ATTEMPT = 5;

    /**
     * The array index is the digit the button enters. initView and initTheme both rely on this
     * order, and resIds must line up with it index for index.
     */
    private Integer[] btnIds = {
            R.id.btn_key_0, R.id.btn_key_1, R.id.btn_key_2, R.id.btn_key_3,
            R.id.btn_key_4, R.id.btn_key_5, R.id.btn_key_6, R.id.btn_key_7,
            R.id.btn_key_8, R.id.btn_key_9
    };

    /**
     * Maps a digit button's view id to the digit string it appends. It is filled in initView, and
     * any id missing from it appends nothing.
     */
    private SparseArrayCompat<String> randoms = new SparseArrayCompat<>(10);
    private TextView mTvTopMessage, mTvCancel;
    private PSecureActivity mActivity;
    private ImageView mPinStep1, mPinStep2, mPinStep3, mPinStep4;
    private View mLinPinGroup;
    /**
     * Counts wrong full entries. It is set back to 0 only when the lockout countdown finishes, not
     * on a correct entry or on reset().
     */
    private int attempt = 0;

    public StringBuilder mPassword = new StringBuilder();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_lock_pin, container, false);
        mActivity = (PSecureActivity) getActivity();
        view.setBackgroundColor(0xFF303030);
        initView(view);
        return view;
    }

    /*
       * set layout for PassCode view
       * */
    public void updateLayout(View view) {
        // Sizes the keypad from the screen: width is the screen width minus 60dp, but at least
        // 240dp; height is the largest of screen height minus 60dp, 320dp and 4/3 of the width,
        // plus 60dp. On a 1080x1920 px screen at density 3 this gives 900 px wide and 1740 + 180 =
        // 1920 px high.
        LinearLayout linearLayout = view.findViewById(R.id.keypad);
        // The cast requires the keypad's parent to be a FrameLayout; any other parent gives a
        // ClassCastException here.
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) linearLayout.getLayoutParams();

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int w_screen = metrics.widthPixels;
        int h_screen = metrics.heightPixels;

        int padding = (int) LockUtils.DpiUtil.dipToPx(getActivity(), 30) * 2;

        int w_keygroup = Math.max(w_screen - padding, (int) LockUtils.DpiUtil.dipToPx(getActivity(), 240));
        int h_keygroup = Math.max(
                Math.max(h_screen - padding, (int) LockUtils.DpiUtil.dipToPx(getActivity(), 320)),
                (int) (w_keygroup * (4f / 3f)));

        layoutParams.width = w_keygroup;
        layoutParams.height = h_keygroup + (int) LockUtils.DpiUtil.dipToPx(getActivity(), 60);
        layoutParams.gravity = Gravity.CENTER;

        linearLayout.setLayoutParams(layoutParams);

        linearLayout.requestLayout();
    }

    /*
    * Init view
    * */

    private Integer[] resIds = {
            R.drawable.key_button0, R.drawable.key_button1, R.drawable.key_button2, R.drawable.key_button3,
            R.drawable.key_button4, R.drawable.key_button5, R.drawable.key_button6, R.drawable.key_button7,
            R.drawable.key_button8, R.drawable.key_button9
    };

    private void initView(View linParent) {
        mTvTopMessage = linParent.findViewById(R.id.keypad_title);
        mLinPinGroup = linParent.findViewById(R.id.keypad_indicate);
        mPinStep1 = linParent.findViewById(R.id.keydot_1);
        mPinStep2 = linParent.findViewById(R.id.keydot_2);
        mPinStep3 = linParent.findViewById(R.id.keydot_3);
        mPinStep4 = linParent.findViewById(R.id.keydot_4);
        mTvCancel = linParent.findViewById(R.id.tv_keypad_cancel);

        mTvCancel.setOnClickListener(mClickListener);
        mTvTopMessage.setText(R.string.keypad_enter_passcode);
        mTvTopMessage.setTextColor(Color.WHITE);

        // Builds "0" to "9" in button order and pairs each with btnIds at the same index, so
        // btn_key_3 maps to "3".
        List<String> oldIndies = new ArrayList<>();

        for (int i = 0; i < btnIds.length; i++) {
            linParent.findViewById(btnIds[i]).setOnClickListener(mClickListener);
            oldIndies.add(i + "");
        }

        int cur_index = 0;
        for (String state : oldIndies) {
            randoms.put(btnIds[cur_index], state);
            ++cur_index;
        }

        initTheme(linParent);
    }

    /**
     * Gives each digit button the resIds drawable at its own index as its background, clearing any
     * color filter on the drawable first.
     */
    private void initTheme(View keypad) {
        for (int i = 0; i < btnIds.length; i++) {
            ImageButton iv = keypad.findViewById(btnIds[i]);
            int imgResId = resIds[i];

            Drawable d = ContextCompat.getDrawable(mActivity, imgResId);
            d.clearColorFilter();

            // setBackground exists only from API 16, so older devices go through
            // setBackgroundDrawable.
            if (LockUtils.API >= Build.VERSION_CODES.JELLY_BEAN)
                iv.setBackground(d);
            else
                iv.setBackgroundDrawable(d);
        }
    }

    /*
   * Listener
   * */
    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The cancel label doubles as backspace: with digits typed it removes the last one,
            // and with none it calls mActivity.onPinFailedToCreate().
            if (v.getId() == R.id.tv_keypad_cancel) {
                if (mPassword.length() > 0) {
                    mPassword.delete(mPassword.length() - 1, mPassword.length());
                    onPwdChange(mPassword.toString());
                } else mActivity.onPinFailedToCreate();
            } else if (startTime > 0) {
                // the keypad takes no digit while the lockout countdown runs
            } else {
                // Clicks from views missing from randoms append nothing but still refresh the dots
                // through onPwdChange.
                if (randoms.get(v.getId()) != null)
                    mPassword.append(randoms.get(v.getId()));

                onPwdChange(mPassword.toString());
            }
        }
    };

    /**
     * The label reads clear from length 1 and cancel at length 0; lengths 2 and 3 leave it as
     * already set. Length 4 triggers the check.
     */
    public void onPwdChange(String pwd) {
        onStepChange(pwd.length());
        if (pwd.length() == 4) {
            onPinLockInserted();
        } else if (pwd.length() == 1) {
            mTvCancel.setText(R.string.keypad_clear);
        } else if (pwd.length() == 0) {
            mTvCancel.setText(R.string.keypad_cancel);
        }
    }

    private void onPinLockInserted() {
        // On a miss during lockout, mPassword keeps its four digits until the countdown's reset()
        // clears them, since digit clicks are ignored meanwhile.
        if (mPassword.toString().equals(mActivity.getAppPreference().getPinPassword())) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mActivity.remove(true);
                }
            }, 500);
        } else {
            if (++attempt > MAX_ATTEMPT) {
                // A wrong entry while the countdown already runs must not restart it or post a
                // second chain of ticks.
                if (startTime > 0) return;
                startTime = System.currentTimeMillis();
                mHandler.postDelayed(runnable, 1000);
                mTvTopMessage.setText(R.string.wait_sec);
            } else {
                shakeView(mLinPinGroup);
            }
        }
    }

    /**
     * Nonzero only while the lockout runs; the click listener drops digits while it is set.
     */
    private long startTime = 0;
    private Handler mHandler = new Handler();

    /**
     * Re-posts itself each second until 30 s have passed since startTime. At dt = 12400 ms it
     * shows 30 - 12 = 18 seconds left; at 30000 ms or more it clears the lockout and the input.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            long dt = System.currentTimeMillis() - startTime;

            if (dt >= 30 * 1000) {
                attempt = 0;
                startTime = 0;
                reset();
            } else {
                long st = 30 - dt / 1000;
                String message = st + " " + getString(R.string.more_wait);

                mTvTopMessage.setText(message);
                mHandler.postDelayed(runnable, 1000);
            }
        }
    };

    @Override
    public void onDestroy() {
        // Drops any pending countdown tick so the runnable does not touch views after the fragment
        // is destroyed.
        mHandler.removeCallbacks(runnable);
        super.onDestroy();
    }

    /**
     * Moves the view 5 px right and back five times within 400 ms (CycleInterpolator(5)), then
     * clears the entry through reset() when the animation ends.
     */
    private void shakeView(View view) {
        TranslateAnimation animation = new TranslateAnimation(0, 5, 0, 0);

        animation.setInterpolator(new CycleInterpolator(5));
        animation.setDuration(400);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                reset();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        view.startAnimation(animation);
    }

    /**
     * Unselects all four dots, then selects the first step of them and zooms the newest. Step 0,
     * or any value above 4, leaves every dot unselected.
     */
    public void onStepChange(int step) {
        mPinStep1.setSelected(false);
        mPinStep2.setSelected(false);
        mPinStep3.setSelected(false);
        mPinStep4.setSelected(false);

        switch (step) {
            case 1:
                mPinStep1.setSelected(true);
                LockUtils.AnimUtil.animZoom(mActivity, mPinStep1);
                break;
            case 2:
                mPinStep1.setSelected(true);
                mPinStep2.setSelected(true);
                LockUtils.AnimUtil.animZoom(mActivity, mPinStep2);
                break;
            case 3:
                mPinStep1.setSelected(true);
                mPinStep2.setSelected(true);
                mPinStep3.setSelected(true);
                LockUtils.AnimUtil.animZoom(mActivity, mPinStep3);
                break;
            case 4:
                mPinStep1.setSelected(true);
                mPinStep2.setSelected(true);
                mPinStep3.setSelected(true);
                mPinStep4.setSelected(true);
                LockUtils.AnimUtil.animZoom(mActivity, mPinStep4);
                break;
        }
    }

    /**
     * Returns the screen to its empty state: no dots, the enter-passcode prompt, empty mPassword
     * and the cancel label.
     */
    public void reset() {
        onStepChange(0);
        mTvTopMessage.setText(R.string.keypad_enter_passcode);
        mPassword.delete(0, mPassword.length());
        mTvCancel.setText(R.string.keypad_cancel);
    }
}

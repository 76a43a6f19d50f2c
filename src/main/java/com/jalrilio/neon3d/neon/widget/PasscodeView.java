/*
 * Shows a four-digit PIN keypad for the lock screen and checks each full entry against the stored
 * PIN. Each digit button is mapped to the digit it types, and the mapping is shuffled when random
 * lock is on. Button presses build up mPassword. At four digits the entry either unlocks after a
 * short delay or counts as a failed attempt and shakes the dots. Once attempt goes above
 * MAX_ATTEMPT, a 30-second lockout starts: startTime is set, a once-a-second runnable counts down
 * in the title, and all keypad presses are ignored until the runnable clears attempt and
 * startTime.
 */
package com.jalrilio.neon3d.neon.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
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

import com.jalrilio.neon3d.neon.BlankActivity;
import com.jalrilio.neon3d.neon.R;
import com.jalrilio.neon3d.neon.common.LockUtils;
import com.jalrilio.neon3d.neon.lockscreen.ILocker;
import com.jalrilio.neon3d.neon.lockscreen.Locker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PasscodeView extends LinearLayout {

    /**
     * Checked with attempt > MAX_ATTEMPT, so the lockout starts on the sixth wrong entry, not the
     * fifth.
     */
    private static final int MAX_ATTEMPT = 5;
    /**
     * Static, so it is shared by every instance. It is set by fromXml or by the first initView,
     * and every dipToPx, drawable and string lookup here reads it.
     */
    private static Context mContext;
    private static PasscodeView layout;
    private TextView topMessage;
    private View linPinGroup;
    private ImageView mPinStep1, mPinStep2, mPinStep3, mPinStep4;

    private TextView cancel;
    private TextView forget;
    private TextView emergency;
    private ILocker lockView;

    /**
     * The position in this array fixes the order in which buttons are paired with digits in
     * initView.
     */
    private Integer[] btnIds = {R.id.btn_key_0, R.id.btn_key_1, R.id.btn_key_2, R.id.btn_key_3, R.id.btn_key_4, R.id.btn_key_5, R.id.btn_key_6, R.id.btn_key_7, R.id.btn_key_8, R.id.btn_key_9};
    private StringBuilder mPassword = new StringBuilder();
    /**
     * Indexed by digit value, so the image drawn on a button always matches the digit that button
     * types.
     */
    private Integer[] resIds = new Integer[]{
            R.drawable.key_button0,
            R.drawable.key_button1,
            R.drawable.key_button2,
            R.drawable.key_button3,
            R.drawable.key_button4,
            R.drawable.key_button5,
            R.drawable.key_button6,
            R.drawable.key_button7,
            R.drawable.key_button8,
            R.drawable.key_button9};
    /**
     * Maps each digit button's view id to the digit it appends. For example, if the shuffled list
     * starts [3, 0, ...], then btn_key_0 types 3 and shows key_button3.
     */
    private SparseArrayCompat<Integer> randoms = new SparseArrayCompat<Integer>(10);
    /**
     * Counts wrong four-digit entries. It is cleared only when a lockout period ends.
     */
    private int attempt = 0;

    public PasscodeView(Context context) {
        super(context);
    }

    public PasscodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PasscodeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public PasscodeView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Child views only exist after inflation, so the findViewById lookups in initView have to
        // run here.
        initView(this);
    }

    /**
     * The context is stored before inflating because inflation calls onFinishInflate, and initView
     * reads mContext. The new instance is also kept in the static layout field.
     */
    public static PasscodeView fromXml(Context context, ViewGroup container) {
        mContext = context;
        return layout = (PasscodeView) LayoutInflater.from(context).inflate(R.layout.layout_passcodeview, container, false);
    }

    public void updateLayout() {
        LinearLayout keypad = findViewById(R.id.keypad);
        // The cast requires the keypad's parent to be a FrameLayout.
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) keypad.getLayoutParams();
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        // 30dp of margin on each side, doubled to cover both sides.
        int padding = (int) LockUtils.DpiUtil.dipToPx(mContext, 30) * 2;

        width -= padding;
        // The keypad is at least 240dp wide and 320dp tall, and at least 4/3 as tall as it is
        // wide. Example, with 30dp as 90px on a 1080x1920 screen: width 900, height 1740, and
        // 900*4/3 = 1200, so the height stays 1740. lp.height then becomes 1740 plus 60dp (180px)
        // = 1920.
        width = Math.max(width, (int) LockUtils.DpiUtil.dipToPx(mContext, 240));
        height -= padding;
        height = Math.max(height, (int) LockUtils.DpiUtil.dipToPx(mContext, 320));
        height = Math.max(height, (int) (width * (4f / 3f)));
        lp.width = width;
        lp.height = height + (int) LockUtils.DpiUtil.dipToPx(mContext, 60);
        lp.gravity = Gravity.CENTER;
        keypad.setLayoutParams(lp);
        keypad.requestLayout();
    }

    private void initView(View root) {
        if (mContext == null) {
            mContext = this.getContext();
        }
        // updateLayout reads mContext, so the fallback assignment above must come first.
        updateLayout();
        lockView = Locker.getInsntance();
        if (LockUtils.API < Build.VERSION_CODES.HONEYCOMB) {
            setBackgroundColor(0xB4000000);
        }

        topMessage = root.findViewById(R.id.keypad_title);
        linPinGroup = root.findViewById(R.id.keypad_indicate);
        mPinStep1 = root.findViewById(R.id.keydot_1);
        mPinStep2 = root.findViewById(R.id.keydot_2);
        mPinStep3 = root.findViewById(R.id.keydot_3);
        mPinStep4 = root.findViewById(R.id.keydot_4);
        cancel = root.findViewById(R.id.tv_keypad_cancel);
        emergency = root.findViewById(R.id.tv_forget);
        forget = root.findViewById(R.id.forget);
        emergency.setVisibility(View.VISIBLE);
        forget.setVisibility(View.GONE);
        LockUtils.setOnClickListener(emergency, clickListener);
        LockUtils.setOnClickListener(forget, clickListener);
        LockUtils.setOnClickListener(cancel, clickListener);
        topMessage.setText(R.string.keypad_enter_passcode);

        List<Integer> lst = new ArrayList<Integer>();
        for (int i = 0; i < btnIds.length; i++) {
            View v = root.findViewById(btnIds[i]);
            LockUtils.setOnClickListener(v, clickListener);
            lst.add(i);
        }

        // Only the digit order is shuffled. Button ids keep their btnIds order, so each button
        // gets a random digit.
        if (lockView.getPreferenceHelper().isRandomLock()) {
            Collections.shuffle(lst);
        }
        int k = 0;
        for (int i : lst) {
            // k walks the buttons in order while i supplies the (possibly shuffled) digit.
            randoms.put(btnIds[k], i);
            k++;
        }
        initTheme(root);
    }

    private void initTheme(View root) {
        boolean isColor = false;
        // -1 means no theme colour, so drawables are left untinted. The text colours below still
        // receive -1, which is opaque white.
        int theme = lockView.getPreferenceHelper().getPasscodeThemeColor();
        if (theme != -1) {
            isColor = true;
        }

        // setup buttons
        for (int i = 0; i < btnIds.length; i++) {
            ImageButton b = root.findViewById(btnIds[i]);
            // Relies on initView having filled randoms for every button id first. A missing key
            // would return null and fail when unboxed to int.
            int pos = randoms.get(btnIds[i]);
            Drawable n = ContextCompat.getDrawable(mContext, resIds[pos]);
            if (isColor) {
                // SRC_ATOP tints only the drawable's non-transparent pixels with the theme colour.
                n.setColorFilter(theme, PorterDuff.Mode.SRC_ATOP);
            } else {
                n.clearColorFilter();
            }

            if (LockUtils.API >= Build.VERSION_CODES.JELLY_BEAN) {
                b.setBackground(n);
            } else {
                b.setBackgroundDrawable(n);
            }
        }

        // init selector
        initPinSelector(theme, mPinStep1);
        initPinSelector(theme, mPinStep2);
        initPinSelector(theme, mPinStep3);
        initPinSelector(theme, mPinStep4);

        // On devices with on-screen navigation keys, the pin frame is lifted 33dp from the bottom.
        if (LockUtils.SoftKeyHelper.hasSoftKeys(mContext, Locker.getInsntance().getWindowManager())) {
            LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) root.findViewById(R.id.pin_frame).getLayoutParams();
            p.bottomMargin = (int) LockUtils.DpiUtil.dipToPx(mContext, 33);
            root.findViewById(R.id.pin_frame).setLayoutParams(p);
        }

        cancel.setTextColor(theme);
        emergency.setTextColor(theme);
        forget.setTextColor(theme);
        topMessage.setTextColor(theme);
    }

    private void initPinSelector(int theme, ImageView v) {
        boolean isColor = false;
        if (theme != -1) {
            isColor = true;
        }
        Drawable d = ContextCompat.getDrawable(mContext, R.drawable.pin_selector);

        if (isColor) {
            d.setColorFilter(theme, PorterDuff.Mode.SRC_ATOP);
        } else {
            d.clearColorFilter();
        }
        v.setImageDrawable(d);
    }

    private void launchEmergency(Context ctx) {
        try {

            // Any existing BlankActivity instance is finished before a new one is started with the
            // "open_emergency" extra.
            if (BlankActivity.getInstance() != null) {
                BlankActivity.getInstance().onFinish();
            }

            Intent intent = new Intent(ctx, BlankActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("key", "open_emergency");
            ctx.startActivity(intent);
        } catch (Exception e) {

        }
    }

    private void launchForget(Context ctx) {
        try {

            if (BlankActivity.getInstance() != null) {
                BlankActivity.getInstance().onFinish();
            }

            // Same launch sequence as launchEmergency, but the extra is "open_forget".
            Intent intent = new Intent(ctx, BlankActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("key", "open_forget");
            ctx.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // The field named emergency holds R.id.tv_forget and leads to launchEmergency, while
            // R.id.forget leads to launchForget. Both still work during a lockout.
            if (v.getId() == R.id.tv_forget) {
                launchEmergency(mContext);
            } else if (v.getId() == R.id.forget) {
                launchForget(mContext);
            } else if (startTime > 0) {

            } else {
                if (v.getId() == R.id.tv_keypad_cancel) {
                    // user press cancel - clear input
                    // or send close action
                    if (mPassword.length() > 0) {
                        // Cancel removes only the last digit. With empty input it hands control to
                        // lockView.reset() instead.
                        mPassword.delete(mPassword.length() - 1, mPassword.length());
                        onPwdChange(mPassword.toString());
                    } else {
                        lockView.reset();
                    }
                } else {
                    // A view id with no entry in randoms appends nothing, but onPwdChange below
                    // still runs.
                    if (randoms.get(v.getId()) != null) {

                        if (lockView.getPreferenceHelper().isVibrate()) {
                            LockUtils.DeviceUtil.runVibrateDot(mContext);
                        }

                        mPassword.append(randoms.get(v.getId()));
                    }

                    onPwdChange(mPassword.toString());
                }
            }
        }
    };

    /**
     * Lengths 2 and 3 leave the cancel label alone. The label reads "clear" from the first digit
     * on and returns to "cancel" when input is empty.
     */
    public void onPwdChange(String pwd) {
        onStepChange(pwd.length());
        // Only a length of exactly four triggers the PIN check.
        if (pwd.length() == 4) {
            onPinLockInserted();
        } else if (pwd.length() == 1) {
            cancel.setText(R.string.keypad_clear);
        } else if (pwd.length() == 0) {
            cancel.setText(R.string.keypad_cancel);
        }
    }

    /**
     * Lockout start time in epoch milliseconds. Zero means no lockout is active, and several
     * methods branch on this.
     */
    private long startTime = 0;
    private Handler mHandler = new Handler();

    private Runnable runnable = new Runnable() {
        @Override
        public void run() {

            // The countdown uses integer seconds. For example, 12.4 s elapsed shows 30 - 12 = 18.
            if (System.currentTimeMillis() - startTime >= 30000) { // If 30 seconds has passed
                attempt = 0;
                startTime = 0; // reset start time
                // startTime is zeroed first so reset restores the title and the emergency link
                // instead of returning early.
                reset(); // reset the layout
            } else {
                String message = (30 - ((System.currentTimeMillis() - startTime) / 1000)) + " " + mContext.getString(R.string.more_wait);
                topMessage.setText(message);
                mHandler.postDelayed(this, 1000);
            }
        }
    };

    private void onPinLockInserted() {
        if (mPassword.toString().equals(lockView.getPreferenceHelper().getPinPassword())) {
            // The unlock is posted 500 ms later on this thread's Handler. No reset is called on
            // this path.
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    lockView.unlockScreen(true);
                }
            }, 500);

        } else {
            attempt++;
            if (attempt > MAX_ATTEMPT) {
                // An active lockout is not restarted, and the shake and its reset are skipped.
                if (startTime > 0) {
                    return;
                }
                forget.setVisibility(View.VISIBLE);
                emergency.setVisibility(View.GONE);
                startTime = System.currentTimeMillis();
                // The first tick fires after one second and then reposts itself every second until
                // 30 s have passed.
                mHandler.postDelayed(runnable, 1000);
                // This text stays until the first countdown tick replaces it.
                topMessage.setText(R.string.wait_sec);
            }
            // The shake's end callback calls reset, which clears the wrong entry.
            shakeView(linPinGroup);
        }
    }

    private void shakeView(View view) {

        if (lockView.getPreferenceHelper().isVibrate()) {
            LockUtils.DeviceUtil.runVibrate(mContext);
        }

        // Moves the view 5px right, and CycleInterpolator(5) turns that into five back-and-forth
        // swings over 400 ms.
        TranslateAnimation shake = new TranslateAnimation(0, 5, 0, 0);
        shake.setInterpolator(new CycleInterpolator(5));
        shake.setDuration(400);
        shake.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // During a lockout, reset clears only the input and keeps the forget link and the
                // countdown title.
                reset();
            }
        });
        view.startAnimation(shake);
    }

    /**
     * step is the current input length. Dots 1 to step are selected and the last of them is
     * zoomed. A step of 0, or anything above 4, leaves all dots clear.
     */
    public void onStepChange(int step) {
        // reset before set
        mPinStep1.setSelected(false);
        mPinStep2.setSelected(false);
        mPinStep3.setSelected(false);
        mPinStep4.setSelected(false);

        // Any non-zero length vibrates, including after a deletion that leaves digits in place.
        if (step > 0) {
            if (lockView.getPreferenceHelper().isVibrate()) {
                LockUtils.DeviceUtil.runVibrateDot(mContext);
            }
        }

        switch (step) {
            case 4:
                mPinStep1.setSelected(true);
                mPinStep2.setSelected(true);
                mPinStep3.setSelected(true);
                mPinStep4.setSelected(true);
                LockUtils.AnimUtil.animZoom(mContext, mPinStep4);
                break;
            case 3:
                mPinStep1.setSelected(true);
                mPinStep2.setSelected(true);
                mPinStep3.setSelected(true);
                LockUtils.AnimUtil.animZoom(mContext, mPinStep3);
                break;
            case 2:
                mPinStep1.setSelected(true);
                mPinStep2.setSelected(true);
                LockUtils.AnimUtil.animZoom(mContext, mPinStep2);
                break;
            case 1:
                mPinStep1.setSelected(true);
                LockUtils.AnimUtil.animZoom(mContext, mPinStep1);
                break;
            default:
                break;
        }
    }

    /**
     * Clears the dots, the input and the cancel label every time. The steps after the lockout
     * check run only when no lockout is active.
     */
    public void reset() {
        onStepChange(0);
        mPassword.delete(0, mPassword.length());
        cancel.setText(R.string.keypad_cancel);

        if (startTime > 0) {
            return;
        }

        forget.setVisibility(View.GONE);
        emergency.setVisibility(View.VISIBLE);
        topMessage.setText(R.string.keypad_enter_passcode);
    }
}

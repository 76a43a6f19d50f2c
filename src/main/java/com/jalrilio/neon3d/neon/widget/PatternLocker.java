/*
 * Built from layout_pattern_locker through fromXml. onFinishInflate then finds the title and the
 * pattern view, applies the vibrate and hidden-pattern settings, and attaches the listener. A
 * finished pattern is hashed with LockPatternUtils.patternToSha1 and compared with the stored
 * chars. A match asks the Locker to unlock; a mismatch marks the pattern wrong and posts mReloader
 * to clear it after 1000 ms. Starting a new pattern or clearing one removes that pending reload,
 * so an old timer cannot wipe a pattern being drawn.
 */
package com.jalrilio.neon3d.neon.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalrilio.neon3d.neon.R;
import com.jalrilio.neon3d.neon.common.PreferencesHelper;
import com.jalrilio.neon3d.neon.lockscreen.Locker;

import haibison.android.lockpattern.widget.LockPatternUtils;
import haibison.android.lockpattern.widget.LockPatternView;
import haibison.android.lockpattern.widget.LockPatternView.Cell;
import haibison.android.lockpattern.widget.LockPatternView.DisplayMode;

import java.util.Arrays;
import java.util.List;

/**
 * Pattern page of the lock screen: the stored pattern unlocks, another one is shown wrong and
 * cleared after a second.
 */
public class PatternLocker extends LinearLayout {
    private LockPatternView mLockPatternView;
    private TextView mTextInfo;

    public PatternLocker(Context context) {
        super(context);
    }

    public PatternLocker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * attachToRoot is false, so the caller adds the returned view itself; the layout's root must
     * be a PatternLocker or the cast fails.
     */
    public static PatternLocker fromXml(Context context, ViewGroup container) {
        return (PatternLocker) LayoutInflater.from(context).inflate(R.layout.layout_pattern_locker, container, false);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        PreferencesHelper pref = PreferencesHelper.getInstance(getContext());
        mTextInfo = findViewById(R.id.keypad_title);
        mLockPatternView = findViewById(R.id.patternView);
        mLockPatternView.setTactileFeedbackEnabled(pref.isVibrate());
        mLockPatternView.setInStealthMode(pref.isPatternHidden());
        mLockPatternView.setOnPatternListener(mPatternListener);
        mTextInfo.setText(R.string.alp_42447968_msg_draw_an_unlock_pattern);
    }

    private final Runnable mReloader = new Runnable() {
        @Override
        public void run() {
            mLockPatternView.clearPattern();
            // Puts the display mode and the prompt back to the same state a fresh clear gives.
            mPatternListener.onPatternCleared();
        }
    };

    private final LockPatternView.OnPatternListener mPatternListener = new LockPatternView.OnPatternListener() {
        @Override
        public void onPatternStart() {
            onPatternCleared();
        }

        @Override
        public void onPatternCleared() {
            mLockPatternView.removeCallbacks(mReloader);
            mLockPatternView.setDisplayMode(DisplayMode.Correct);
            mTextInfo.setText(R.string.alp_42447968_msg_draw_pattern_to_unlock);
        }

        @Override
        public void onPatternCellAdded(List<Cell> pattern) {
        }

        @Override
        public void onPatternDetected(List<Cell> pattern) {
            char[] savedPattern = PreferencesHelper.getInstance(getContext()).getPattern();
            // With no stored pattern, every attempt takes the wrong branch.
            if (savedPattern != null && Arrays.equals(savedPattern, LockPatternUtils.patternToSha1(pattern).toCharArray())) {
                Locker.getInsntance().unlockScreen(true);
            } else {
                mLockPatternView.setDisplayMode(DisplayMode.Wrong);
                mTextInfo.setText(R.string.alp_42447968_msg_try_again);
                // The reload is posted on the pattern view, the same view whose callbacks
                // onPatternCleared removes.
                mLockPatternView.postDelayed(mReloader, 1000);
            }
        }
    };
}

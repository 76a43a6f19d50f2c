/*
 * A pattern unlock screen. initContentView sets up a LockPatternView, and its listener sends each
 * finished pattern to doComparePattern, which checks it against the stored pattern from
 * PreferencesHelper in a background LoadingView task. A match calls activity.remove(true). A miss
 * shows the Wrong display mode and a try-again message, and mLockPatternViewReloader clears the
 * grid one second later; the fifth miss calls activity.onPinFailedToCreate() instead.
 */
package com.jalrilio.neon3d.neon.fragment;

import android.app.Fragment;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalrilio.neon3d.neon.PSecureActivity;
import com.jalrilio.neon3d.neon.R;
import com.jalrilio.neon3d.neon.common.PreferencesHelper;

import haibison.android.lockpattern.utils.Encrypter;
import haibison.android.lockpattern.utils.LoadingView;
import haibison.android.lockpattern.utils.UI;
import haibison.android.lockpattern.widget.LockPatternUtils;
import haibison.android.lockpattern.widget.LockPatternView;
import haibison.android.lockpattern.widget.LockPatternView.Cell;
import haibison.android.lockpattern.widget.LockPatternView.DisplayMode;

import java.util.Arrays;
import java.util.List;

public class PatternLockFragment extends Fragment {

    /**
     * Since the check is ++mRetryCount >= mMaxRetries, four wrong patterns allow another try and
     * the fifth ends the screen.
     */
    private final static int mMaxRetries = 5;

    private int mRetryCount = 0;
    private LockPatternView mLockPatternView;
    private TextView mTextInfo;
    private PSecureActivity activity;
    private Encrypter mEncrypter;

    private View loadingView;

    public PatternLockFragment() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = (PSecureActivity) getActivity();
        View rootView = inflater.inflate(R.layout.fragment_pattern, container, false);

        initContentView(rootView);
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    private void initContentView(View v) {
        // Reads activity.getWindow(), so onCreateView must run after the fragment is attached.
        UI.adjustDialogSizeForLargeScreens(activity.getWindow());

        loadingView = v.findViewById(R.id.progress_bar);
        mTextInfo = v.findViewById(R.id.keypad_title);
        mLockPatternView = v.findViewById(R.id.patternView);

        v.findViewById(R.id.tv_keypad_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.onPinFailedToCreate();
            }
        });
        v.findViewById(R.id.done).setVisibility(View.GONE);

        // Captures the freshly inflated view's text, display mode and pattern so they can be put
        // back after resizing and configuration. An empty text falls back to the
        // draw-an-unlock-pattern prompt.
        final CharSequence tempInfoText = mTextInfo != null ? mTextInfo.getText() : null;

        final LockPatternView.DisplayMode tempPatternViewMode =
                mLockPatternView != null ?
                        mLockPatternView.getDisplayMode() : null;

        final List<LockPatternView.Cell> tempPattern =
                mLockPatternView != null ?
                        mLockPatternView.getPattern() : null;

        // Keeps only the size bits of screenLayout. Large and xlarge screens get a square view of
        // the alp lockpatternview_size dimension.
        final int screenSize = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

        if (screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE ||
                screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            final int LOCKPATTERNVIEW_LARGE_WIDTH_IN_PX = getResources().getDimensionPixelSize(
                    R.dimen.alp_42447968_lockpatternview_size);
            final ViewGroup.LayoutParams lp = mLockPatternView.getLayoutParams();

            lp.width = LOCKPATTERNVIEW_LARGE_WIDTH_IN_PX;
            lp.height = LOCKPATTERNVIEW_LARGE_WIDTH_IN_PX;

            mLockPatternView.setLayoutParams(lp);
        }

        // Vibration on touch and a hidden drawing path both come from the user's preferences.
        mLockPatternView.setTactileFeedbackEnabled(PreferencesHelper.getInstance(activity).isVibrate());
        mLockPatternView.setInStealthMode(PreferencesHelper.getInstance(activity).isPatternHidden());
        mLockPatternView.setOnPatternListener(mLockPatternViewListener);

        if (tempPattern != null && tempPatternViewMode != null)
            mLockPatternView.setPattern(tempPatternViewMode, tempPattern);

        if (TextUtils.isEmpty(tempInfoText))
            mTextInfo.setText(R.string.alp_42447968_msg_draw_an_unlock_pattern);
        else
            mTextInfo.setText(tempInfoText);
    }


    private final LockPatternView.OnPatternListener mLockPatternViewListener = new LockPatternView.OnPatternListener() {

        // Starting or clearing a pattern cancels any pending reload so a new drawing is not wiped
        // one second after a failed try, and restores the Correct mode and prompt.
        @Override
        public void onPatternStart() {
            mLockPatternView.removeCallbacks(mLockPatternViewReloader);
            mLockPatternView.setDisplayMode(DisplayMode.Correct);
            mTextInfo.setText(R.string.alp_42447968_msg_draw_pattern_to_unlock);
        }

        @Override
        public void onPatternCleared() {
            mLockPatternView.removeCallbacks(mLockPatternViewReloader);
            mLockPatternView.setDisplayMode(DisplayMode.Correct);
            mTextInfo.setText(R.string.alp_42447968_msg_draw_pattern_to_unlock);
        }

        @Override
        public void onPatternCellAdded(List<Cell> pattern) {

        }

        @Override
        public void onPatternDetected(List<Cell> pattern) {
            doComparePattern(pattern);
        }
    };

    /**
     * Clears the grid and then calls onPatternCleared itself to restore the display mode and
     * prompt text.
     */
    private final Runnable mLockPatternViewReloader = new Runnable() {

        @Override
        public void run() {
            mLockPatternView.clearPattern();
            mLockPatternViewListener.onPatternCleared();
        }
    };

    private void doComparePattern(final List<LockPatternView.Cell> pattern) {
        // A null pattern returns without a check and without counting a retry.
        if (pattern == null)
            return;

        new LoadingView<Void, Void, Boolean>(activity, loadingView) {

            @Override
            protected Boolean doInBackground(Void... params) {
                // With nothing stored the result is false, so it counts as a failed try.
                char[] savedPattern = PreferencesHelper.getInstance(activity).getPattern();

                if (savedPattern != null) {
                    if (mEncrypter != null) {
                        List<Cell> patternInFile = mEncrypter.decrypt(activity, savedPattern);

                        return pattern.equals(patternInFile);
                    }
                    // Without an Encrypter, the stored chars must equal the SHA-1 text of the
                    // drawn pattern from LockPatternUtils.patternToSha1.
                    return Arrays.equals(savedPattern, LockPatternUtils.patternToSha1(pattern).toCharArray());
                }

                return false;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                // Runs on the main thread, so the view and retry count are updated there rather
                // than in doInBackground.
                super.onPostExecute(result);

                if (result) {
                    activity.remove(true);
                } else {

                    if (++mRetryCount >= mMaxRetries) {
                        activity.onPinFailedToCreate();
                    } else {
                        mLockPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
                        mTextInfo.setText(
                                R.string.alp_42447968_msg_try_again);
                        // The Wrong pattern stays visible for 1000 ms before the reloader clears
                        // it.
                        mLockPatternView.postDelayed(mLockPatternViewReloader, 1000);
                    }

                }
            }

        }.execute();
    }
}

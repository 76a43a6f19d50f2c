/*
 * Records a new unlock pattern drawn twice on a LockPatternView and saves it through
 * PreferencesHelper once the second draw matches the first. Each finished draw goes to
 * doCheckAndCreatePattern, which rejects short patterns. It then either turns the first draw into
 * savedPattern or checks a redraw against it, doing the hashing or encryption in a LoadingView
 * background step. The command field mBtnOkCmd moves from CONTINUE to DONE between the two draws
 * and decides whether a new draw discards savedPattern. Failed draws show the Wrong mode and are
 * wiped after a one-second delay by mLockPatternViewReloader.
 */
package com.jalrilio.neon3d.neon.fragment;

import android.app.Fragment;
import android.content.res.Configuration;
import android.os.Bundle;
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SetPatternLockFragment extends Fragment {
    private PSecureActivity activity;
    private TextView mTextInfo;
    private LockPatternView mLockPatternView;
    private TextView mBtnConfirm;
    private View mBtnCancel;
    private View loadingView;

    private Encrypter mEncrypter;

    /**
     * Result of the first draw: the encrypted form when mEncrypter is set, otherwise the SHA-1
     * text of the pattern as chars. It is null until recorded and is cleared again when a draw
     * starts during the CONTINUE stage.
     */
    private char[] savedPattern = null;
    /**
     * True only for instances from getInstance, where it makes onViewCreated play a demo pattern.
     */
    private boolean isFirst = false;

    /**
     * Milliseconds a wrong or too-short pattern stays on screen before the reloader clears it.
     */
    private static final long DELAY_TIME_TO_RELOAD_LOCK_PATTERN_VIEW = 1000;

    /**
     * Minimum cells per pattern: a draw through three dots is rejected, and four or more are
     * accepted.
     */
    private int mMinWiredDots = 4;
    private ButtonOkCommand mBtnOkCmd;

    public static SetPatternLockFragment getInstance() {
        SetPatternLockFragment fragment = new SetPatternLockFragment();
        fragment.isFirst = true;
        return fragment;
    }

    private enum ButtonOkCommand {
        CONTINUE,
        FORGOT_PATTERN,
        DONE
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Assumes the host is a PSecureActivity; any other activity makes this cast throw.
        activity = (PSecureActivity) getActivity();

        View view = inflater.inflate(R.layout.fragment_pattern, container, false);
        initContentView(view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (isFirst)
            animate();
    }

    private void initContentView(View v) {
        UI.adjustDialogSizeForLargeScreens(activity.getWindow());
        loadingView = v.findViewById(R.id.progress_bar);
        mTextInfo = v.findViewById(R.id.keypad_title);
        mLockPatternView = v.findViewById(R.id.patternView);
        mBtnConfirm = v.findViewById(R.id.done);

        // Reads the title text, display mode, drawn pattern and enabled state from the views
        // before configuring them, so these can be reapplied after the listeners and defaults are
        // set; null values leave the defaults in place.
        final CharSequence infoTemp = mTextInfo != null ? mTextInfo.getText() : null;
        final LockPatternView.DisplayMode displayModeTemp = mLockPatternView != null ? mLockPatternView.getDisplayMode() : null;
        final List<LockPatternView.Cell> pattern = mLockPatternView != null ? mLockPatternView.getPattern() : null;
        final Boolean enabled = mBtnConfirm != null ? mBtnConfirm.isEnabled() : null;

        // On large and xlarge screens the pattern view gets a fixed square size.
        switch (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
            case Configuration.SCREENLAYOUT_SIZE_XLARGE: {
                int dimension = getResources().getDimensionPixelSize(R.dimen.alp_42447968_lockpatternview_size);
                ViewGroup.LayoutParams lp = mLockPatternView.getLayoutParams();
                lp.width = dimension;
                lp.height = dimension;
                mLockPatternView.setLayoutParams(lp);
                break;
            }
            default: /* Do nothing */
        }

        // Vibration on cell hits follows the stored vibrate preference, and stealth mode is off so
        // the drawn path stays visible.
        mLockPatternView.setTactileFeedbackEnabled(PreferencesHelper.getInstance(activity).isVibrate());
        mLockPatternView.setInStealthMode(false);
        mLockPatternView.setOnPatternListener(mLockPatternViewListener);

        if (pattern != null && displayModeTemp != null) {
            mLockPatternView.setPattern(displayModeTemp, pattern);
        }

        mBtnConfirm.setOnClickListener(mBtnConfirmOnClickListener);

        mBtnCancel = v.findViewById(R.id.tv_keypad_cancel);
        mBtnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onPinFailedToCreate();
            }
        });
        mBtnCancel.setVisibility(View.VISIBLE);

        if (infoTemp != null)
            mTextInfo.setText(infoTemp);
        else
            mTextInfo.setText(R.string.alp_42447968_msg_draw_an_unlock_pattern);

        // The command starts as CONTINUE and the button label follows it; FORGOT_PATTERN keeps the
        // layout's text.
        if (mBtnOkCmd == null)
            mBtnOkCmd = ButtonOkCommand.CONTINUE;

        switch (mBtnOkCmd) {
            case CONTINUE:
                mBtnConfirm.setText(R.string.alp_42447968_cmd_continue);
                break;
            case DONE:
                mBtnConfirm.setText(R.string.alp_42447968_cmd_confirm);
                break;
            default: /* Do nothing */
        }

        if (enabled != null)
            mBtnConfirm.setEnabled(enabled);
    }

    protected void animate() {
        // Plays a generated four-cell pattern in Animate mode as a drawing hint; it is not kept as
        // input.
        ArrayList<LockPatternView.Cell> pattern = LockPatternUtils.genCaptchaPattern(4);
        mLockPatternView.setPattern(LockPatternView.DisplayMode.Animate, pattern);
    }

    /***************************************
     * Implementation
     ***************************************/

    private void doCheckAndCreatePattern(final List<LockPatternView.Cell> pattern) {
        // For example, a three-cell draw shows Wrong and the connect-four-dots message, and the
        // reloader clears it after 1000 ms without touching savedPattern.
        if (pattern.size() < mMinWiredDots) {
            mLockPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
            mTextInfo.setText(R.string.alp_42447968_msg_connect_4dots);
            mLockPatternView.postDelayed(mLockPatternViewReloader, DELAY_TIME_TO_RELOAD_LOCK_PATTERN_VIEW);
            return;
        }

        // With a saved first draw, this is the confirm draw. The comparison mirrors how
        // savedPattern was made: it decrypts when an Encrypter is set and compares SHA-1 chars
        // otherwise.
        if (savedPattern != null) {

            new LoadingView<Void, Void, Boolean>(activity, loadingView) {
                @Override
                protected Boolean doInBackground(Void... params) {
                    if (mEncrypter != null)
                        return pattern.equals(mEncrypter.decrypt(activity, savedPattern));
                    return Arrays.equals(savedPattern, LockPatternUtils.patternToSha1(pattern).toCharArray());
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    super.onPostExecute(result);
                    // Only a match enables the confirm button; a mismatch keeps savedPattern, so
                    // the confirm draw can be retried after the reload.
                    if (result) {
                        mTextInfo.setText(R.string.alp_42447968_msg_your_new_unlock_pattern);
                        mBtnConfirm.setEnabled(true);
                    } else {
                        mTextInfo.setText(R.string.alp_42447968_msg_redraw_pattern_to_confirm);
                        mBtnConfirm.setEnabled(false);
                        mLockPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
                        mLockPatternView.postDelayed(mLockPatternViewReloader, DELAY_TIME_TO_RELOAD_LOCK_PATTERN_VIEW);
                    }
                }
            }.execute();

        } else {

            new LoadingView<Void, Void, char[]>(activity, loadingView) {
                @Override
                protected char[] doInBackground(Void... params) {
                    // First draw: converts the cells in the background step, and only
                    // onPostExecute stores the result and enables the button, so savedPattern
                    // stays null until that work completes.
                    return mEncrypter != null ? mEncrypter.encrypt(activity, pattern) :
                            LockPatternUtils.patternToSha1(pattern).toCharArray();
                }

                @Override
                protected void onPostExecute(char[] result) {
                    super.onPostExecute(result);
                    savedPattern = result;
                    mTextInfo.setText(R.string.alp_42447968_msg_pattern_recorded);
                    mBtnConfirm.setEnabled(true);
                }
            }.execute();

        }
    }

    private final LockPatternView.OnPatternListener mLockPatternViewListener = new LockPatternView.OnPatternListener() {
        @Override
        public void onPatternStart() {
            // Cancels any pending reload so a delayed clear cannot wipe the draw that just
            // started.
            mLockPatternView.removeCallbacks(mLockPatternViewReloader);
            mLockPatternView.setDisplayMode(LockPatternView.DisplayMode.Correct);
            mTextInfo.setText(R.string.alp_42447968_msg_release_finger_when_done);
            mBtnConfirm.setEnabled(false);

            // In the CONTINUE stage each new draw replaces the first pattern, so the old
            // savedPattern is dropped; in DONE it is kept for comparison.
            if (mBtnOkCmd == ButtonOkCommand.CONTINUE)
                savedPattern = null;
        }

        @Override
        public void onPatternCleared() {
            mLockPatternView.removeCallbacks(mLockPatternViewReloader);
            mLockPatternView.setDisplayMode(LockPatternView.DisplayMode.Correct);
            // The button stays disabled until a later draw passes doCheckAndCreatePattern.
            mBtnConfirm.setEnabled(false);

            // SAVED PATTERN will be not null when user want to re-draw to confirm
            if (mBtnOkCmd == ButtonOkCommand.CONTINUE) {
                savedPattern = null;
                mTextInfo.setText(R.string.alp_42447968_msg_draw_an_unlock_pattern);
            } else
                mTextInfo.setText(R.string.alp_42447968_msg_redraw_pattern_to_confirm);
        }

        @Override
        public void onPatternCellAdded(List<LockPatternView.Cell> pattern) {
        }

        @Override
        public void onPatternDetected(List<LockPatternView.Cell> pattern) {
            doCheckAndCreatePattern(pattern);
        }
    };

    private final Runnable mLockPatternViewReloader = new Runnable() {
        @Override
        public void run() {
            // Clears the drawn cells, then runs the cleared handler directly, so the text and
            // button reset the same way as for a cleared pattern.
            mLockPatternView.clearPattern();
            mLockPatternViewListener.onPatternCleared();
        }
    };
    /**
     * Click listener of {@link #mBtnConfirm}. Its behavior depends on {@link #mBtnOkCmd}.
     */
    private final View.OnClickListener mBtnConfirmOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // First press moves to the confirm stage: the pattern is cleared, the redraw prompt is
            // shown, and the button is relabelled and disabled until a matching draw enables it
            // again.
            if (mBtnOkCmd == ButtonOkCommand.CONTINUE) {
                mBtnOkCmd = ButtonOkCommand.DONE;
                mLockPatternView.clearPattern();
                mTextInfo.setText(R.string.alp_42447968_msg_redraw_pattern_to_confirm);
                mBtnConfirm.setText(R.string.alp_42447968_cmd_confirm);
                mBtnConfirm.setEnabled(false);
            } else {
                // Second press stores savedPattern in the preferences and reports the new lock
                // with 1; with no saved pattern nothing happens.
                if (savedPattern != null) {
                    PreferencesHelper.getInstance(activity).setPattern(savedPattern);
                    activity.onLockCreated(1);
                }
            }
        }
    };

}

/*
 * Follows one touch at a time on a ListView. ACTION_DOWN records the row under the finger if
 * canDismiss allows it, and ACTION_MOVE turns the touch into a swipe once it passes the slop
 * mostly sideways. ACTION_UP or ACTION_CANCEL then either slides the row out or snaps it back. A
 * non-null mVelocityTracker marks a touch being followed, and the tracker is released when that
 * touch ends. Slid-out rows are gathered with their positions and reported as one batch once
 * mAnimating, the count of running slide animations, falls back to zero.
 */
package com.jalrilio.neon3d.neon.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lets the rows of a list be swiped sideways out of it. A row dragged past half the list's width,
 * or flung sideways, slides out; when every started slide has ended, onDismiss gets their
 * positions, highest first. While a row follows the finger, the pager holding the list does not
 * page.
 */
public class SwipeDismissListViewTouchListener implements View.OnTouchListener {
    private final ListView mListView;
    private final DismissCallbacks mCallbacks;
    private final int mSlop;
    private final int mMinFlingVelocity;
    private final int mMaxFlingVelocity;
    private ViewPager mViewPager;

    private View mDownView;
    private int mDownPosition;
    private float mDownX;
    private float mDownY;
    private boolean mSwiping;
    private VelocityTracker mVelocityTracker;

    private final List<Integer> mPendingPositions = new ArrayList<>();
    private final List<View> mPendingViews = new ArrayList<>();
    private int mAnimating = 0;

    public interface DismissCallbacks {
        boolean canDismiss(int position);

        void onDismiss(ListView listView, int[] reverseSortedPositions);
    }

    public SwipeDismissListViewTouchListener(ListView listView, DismissCallbacks callbacks) {
        ViewConfiguration vc = ViewConfiguration.get(listView.getContext());
        mSlop = vc.getScaledTouchSlop();
        // The minimum fling speed is sixteen times the system value, so a row that has not crossed
        // half the width is dismissed only by a clearly fast flick.
        mMinFlingVelocity = vc.getScaledMinimumFlingVelocity() * 16;
        mMaxFlingVelocity = vc.getScaledMaximumFlingVelocity();
        mListView = listView;
        mCallbacks = callbacks;
    }

    public void setViewPager(ViewPager viewPager) {
        mViewPager = viewPager;
    }

    @Override
    public boolean onTouch(View v, MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                int position = mListView.pointToPosition((int) ev.getX(), (int) ev.getY());
                if (position != ListView.INVALID_POSITION && mCallbacks.canDismiss(position)) {
                    mDownPosition = position;
                    // getChildAt takes an index among the visible children, hence the subtraction:
                    // position 12 with first visible position 10 is child 2.
                    mDownView = mListView.getChildAt(position - mListView.getFirstVisiblePosition());
                    mDownX = ev.getRawX();
                    mDownY = ev.getRawY();
                    mVelocityTracker = VelocityTracker.obtain();
                    mVelocityTracker.addMovement(ev);
                }
                // Returning false lets the list keep handling the press and scrolling until a
                // swipe is recognised.
                return false;

            case MotionEvent.ACTION_MOVE:
                if (mVelocityTracker == null) return false;
                mVelocityTracker.addMovement(ev);
                float dx = ev.getRawX() - mDownX;
                // A swipe starts when the sideways move passes the slop and the vertical move
                // stays under half of it. With dx 40 and a slop below 40, a dy of 25 stays a
                // scroll (25 > 20) while a dy of 15 becomes a swipe.
                if (!mSwiping && Math.abs(dx) > mSlop && Math.abs(ev.getRawY() - mDownY) < Math.abs(dx) / 2) {
                    mSwiping = true;
                    disallowPaging(true);
                    // the list drops its own press and scroll of this touch
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    mListView.onTouchEvent(cancel);
                    cancel.recycle();
                }
                if (mSwiping) {
                    mDownView.setTranslationX(dx);
                    // Alpha falls linearly to zero as the row travels one list width: dx 300 on a
                    // 600 px list gives 0.5.
                    mDownView.setAlpha(Math.max(0f, 1f - Math.abs(dx) / mListView.getWidth()));
                    return true;
                }
                return false;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mVelocityTracker == null) return false;
                boolean swiped = mSwiping;
                if (swiped) {
                    float deltaX = ev.getRawX() - mDownX;
                    boolean dismiss = false;
                    // A cancelled touch never dismisses; dismiss stays false, so the row is
                    // animated back.
                    if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
                        mVelocityTracker.addMovement(ev);
                        mVelocityTracker.computeCurrentVelocity(1000, mMaxFlingVelocity);
                        float vx = mVelocityTracker.getXVelocity();
                        // Dismiss when the row is dragged past half the width, or when the fling
                        // is fast enough, more sideways than vertical and in the drag's direction.
                        // So a flick back toward the start never throws the row out the other way.
                        dismiss = Math.abs(deltaX) > mListView.getWidth() / 2
                                || (Math.abs(vx) >= mMinFlingVelocity && Math.abs(vx) > Math.abs(mVelocityTracker.getYVelocity())
                                && (vx < 0) == (deltaX < 0));
                    }
                    if (dismiss) {
                        slideOut(mDownView, mDownPosition, deltaX > 0);
                    } else {
                        // The listener is cleared so that this return animation reports to no
                        // dismissal handler.
                        mDownView.animate().translationX(0).alpha(1).setListener(null);
                    }
                    // Reached only for a swipe, which is the only case where paging was blocked.
                    disallowPaging(false);
                }
                mVelocityTracker.recycle();
                mVelocityTracker = null;
                mDownView = null;
                mSwiping = false;
                // The touch is consumed only when it was a swipe, so a plain tap still reaches the
                // list.
                return swiped;
        }
        return false;
    }

    /**
     * Without a pager set, the list's direct parent is asked instead.
     */
    private void disallowPaging(boolean disallow) {
        if (mViewPager != null) {
            mViewPager.requestDisallowInterceptTouchEvent(disallow);
        } else if (mListView.getParent() != null) {
            mListView.getParent().requestDisallowInterceptTouchEvent(disallow);
        }
    }

    private void slideOut(final View view, int position, boolean right) {
        // Counts this slide as running; the batch is reported only once the count drops back to
        // zero.
        mAnimating++;
        mPendingPositions.add(position);
        mPendingViews.add(view);
        view.animate().translationX(right ? mListView.getWidth() : -mListView.getWidth()).alpha(0)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // The row's animator is used again for later animations, so this end
                        // listener is removed first.
                        view.animate().setListener(null);
                        if (--mAnimating > 0) return;
                        // Positions are reported highest first, so the callback can remove items
                        // in that order without shifting the ones still to come; pending 3, 7, 5
                        // is reported as 7, 5, 3.
                        Collections.sort(mPendingPositions, Collections.<Integer>reverseOrder());
                        int[] positions = new int[mPendingPositions.size()];
                        for (int i = 0; i < positions.length; i++) {
                            positions[i] = mPendingPositions.get(i);
                        }
                        mCallbacks.onDismiss(mListView, positions);
                        // the rows are reused by the list for the items that stay
                        for (View row : mPendingViews) {
                            row.setTranslationX(0);
                            row.setAlpha(1);
                        }
                        mPendingPositions.clear();
                        mPendingViews.clear();
                    }
                });
    }
}

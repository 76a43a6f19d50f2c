/*
 * Stand-in for the sothree SlidingUpPanelLayout library, which no registry here serves (it needs
 * the old support library): written from what EmptyLayout calls. Two children: the first fills
 * the layout, the second is a panel whose top edge sits panelHeight above the bottom when
 * COLLAPSED and which shows whole when EXPANDED. The user drags it through androidx's
 * ViewDragHelper; setPanelState moves it at once.
 */
package com.sothree.slidinguppanel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.customview.widget.ViewDragHelper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SlidingUpPanelLayout extends ViewGroup {

    /**
     * Only three states are kept here; the library's PanelState also has ANCHORED and HIDDEN.
     */
    public enum PanelState {
        EXPANDED, COLLAPSED, DRAGGING
    }

    public interface PanelSlideListener {
        /** slideOffset runs from 0 (collapsed) to 1 (expanded). */
        void onPanelSlide(View panel, float slideOffset);

        void onPanelStateChanged(View panel, PanelState previousState, PanelState newState);
    }

    private final List<PanelSlideListener> mListeners = new CopyOnWriteArrayList<PanelSlideListener>();
    private final ViewDragHelper mDragHelper;
    private PanelState mPanelState = PanelState.COLLAPSED;
    private float mSlideOffset;
    private int mPanelHeight;
    private float mDownX, mDownY;
    private boolean mDownOnPanel;

    private final Runnable mSettle = new Runnable() {
        @Override
        public void run() {
            if (mDragHelper.continueSettling(false))
                postOnAnimation(this);
        }
    };

    public SlidingUpPanelLayout(Context context) {
        this(context, null);
    }

    public SlidingUpPanelLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPanelHeight = (int) (68 * getResources().getDisplayMetrics().density + 0.5f);
        mDragHelper = ViewDragHelper.create(this, 1f, new DragCallback());
    }

    public void addPanelSlideListener(PanelSlideListener listener) {
        mListeners.add(listener);
    }

    public PanelState getPanelState() {
        return mPanelState;
    }

    /** Moves the panel at once to EXPANDED or COLLAPSED and reports it; DRAGGING is ignored. */
    public void setPanelState(PanelState state) {
        // The library throws IllegalArgumentException for a null or DRAGGING state and, once laid
        // out, slides the panel there with an animation. This stub returns quietly instead, and
        // the panel jumps straight to its place.
        if (state == null || state == PanelState.DRAGGING)
            return;
        if (mDragHelper.getViewDragState() != ViewDragHelper.STATE_IDLE)
            mDragHelper.abort();
        setSlideOffset(state == PanelState.EXPANDED ? 1f : 0f);
        setState(state);
    }

    public void setPanelHeight(int px) {
        mPanelHeight = px;
        requestLayout();
    }

    private View getPanel() {
        return getChildCount() > 1 ? getChildAt(1) : null;
    }

    private int collapsedTop() {
        return getHeight() - mPanelHeight;
    }

    private int slideRange() {
        View panel = getPanel();
        return panel == null ? 0 : Math.max(0, panel.getMeasuredHeight() - mPanelHeight);
    }

    private int topFor(float offset) {
        return collapsedTop() - Math.round(offset * slideRange());
    }

    private void setSlideOffset(float offset) {
        View panel = getPanel();
        if (panel != null && isLaidOut())
            panel.offsetTopAndBottom(topFor(offset) - panel.getTop());
        if (offset == mSlideOffset)
            return;
        mSlideOffset = offset;
        for (PanelSlideListener listener : mListeners)
            listener.onPanelSlide(panel, offset);
    }

    private void setState(PanelState state) {
        PanelState previous = mPanelState;
        if (previous == state)
            return;
        mPanelState = state;
        for (PanelSlideListener listener : mListeners)
            listener.onPanelStateChanged(getPanel(), previous, state);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int exactWidth = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        int exactHeight = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        if (getChildCount() > 0)
            getChildAt(0).measure(exactWidth, exactHeight);
        if (getPanel() != null)
            measureChild(getPanel(), exactWidth, exactHeight);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        if (getChildCount() > 0)
            getChildAt(0).layout(0, 0, width, b - t);
        View panel = getPanel();
        if (panel != null) {
            int top = (b - t) - mPanelHeight - Math.round(mSlideOffset * slideRange());
            panel.layout(0, top, width, top + panel.getMeasuredHeight());
        }
    }

    @Override
    public boolean shouldDelayChildPressedState() {
        return false;
    }

    /**
     * The panel is clickable, so a drag on it reaches this layout here. ViewDragHelper only captures
     * what lies under the finger when the drag passes the slop, which may be above the panel by then;
     * a vertical drag that went down on the panel drags it wherever the finger is.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        View panel = getPanel();
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDownX = ev.getX();
            mDownY = ev.getY();
            mDownOnPanel = mDragHelper.isViewUnder(panel, (int) mDownX, (int) mDownY);
        }
        if (mDragHelper.shouldInterceptTouchEvent(ev))
            return true;
        int dy = (int) (ev.getY() - mDownY);
        if (ev.getActionMasked() != MotionEvent.ACTION_MOVE || !mDownOnPanel
                || Math.abs(dy) <= mDragHelper.getTouchSlop() || Math.abs(dy) <= Math.abs(ev.getX() - mDownX)
                || clampTop(panel.getTop() + dy) == panel.getTop())
            return false;
        mDragHelper.captureChildView(panel, ev.getPointerId(0));
        return true;
    }

    private int clampTop(int top) {
        return Math.max(collapsedTop() - slideRange(), Math.min(collapsedTop(), top));
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        mDragHelper.processTouchEvent(ev);
        return mDragHelper.getCapturedView() != null
                || mDragHelper.isViewUnder(getPanel(), (int) ev.getX(), (int) ev.getY());
    }

    private class DragCallback extends ViewDragHelper.Callback {
        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            return child == getPanel();
        }

        @Override
        public int getViewVerticalDragRange(View child) {
            return slideRange();
        }

        @Override
        public int clampViewPositionVertical(View child, int top, int dy) {
            return clampTop(top);
        }

        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
            int range = slideRange();
            setSlideOffset(range == 0 ? 0f : (collapsedTop() - top) / (float) range);
        }

        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            boolean expand = yvel < 0 || (yvel == 0 && mSlideOffset > 0.5f);
            if (mDragHelper.settleCapturedViewAt(releasedChild.getLeft(), topFor(expand ? 1f : 0f)))
                postOnAnimation(mSettle);
        }

        @Override
        public void onViewDragStateChanged(int state) {
            if (state == ViewDragHelper.STATE_DRAGGING)
                setState(PanelState.DRAGGING);
            else if (state == ViewDragHelper.STATE_IDLE)
                setState(mSlideOffset > 0.5f ? PanelState.EXPANDED : PanelState.COLLAPSED);
        }
    }
}

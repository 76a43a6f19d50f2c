/*
 * Stand-in for the haibison lockpattern library's LockPatternView, which no registry here serves:
 * a 3x3 pattern view written from what PatternLockFragment, SetPatternLockFragment and the lock
 * screen's pattern page call. Touch draws a path through the cells it passes; the listener hears
 * the start, each added cell, the finished pattern and a cancelled touch; clearPattern() clears
 * without telling it, so its callers reset their own text afterwards.
 */
package haibison.android.lockpattern.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A 3x3 pattern view that keeps the drawn cells in one list, fills it from touch events through
 * addCellAt and cellAt, reports changes to a single listener, and paints circles and connecting
 * lines from that list in onDraw; setPattern and clearPattern replace the same list from code.
 */
public class LockPatternView extends View {

    /** One cell of the grid; of(row, column) always gives the same instance. */
    public static class Cell {
        private static final Cell[][] CELLS = new Cell[3][3];

        static {
            for (int row = 0; row < 3; row++)
                for (int column = 0; column < 3; column++)
                    CELLS[row][column] = new Cell(row, column);
        }

        private final int mRow;
        private final int mColumn;

        private Cell(int row, int column) {
            mRow = row;
            mColumn = column;
        }

        public int getRow() {
            return mRow;
        }

        public int getColumn() {
            return mColumn;
        }

        /**
         * A row or column outside 0 to 2 throws ArrayIndexOutOfBoundsException here from the
         * array, whereas the library's Cell.of checks the range and throws
         * IllegalArgumentException.
         */
        public static Cell of(int row, int column) {
            return CELLS[row][column];
        }

        @Override
        public String toString() {
            return "(" + mRow + "," + mColumn + ")";
        }
    }

    public enum DisplayMode {
        Correct, Animate, Wrong
    }

    public interface OnPatternListener {
        void onPatternStart();

        void onPatternCleared();

        void onPatternCellAdded(List<Cell> pattern);

        void onPatternDetected(List<Cell> pattern);
    }

    private final ArrayList<Cell> mPattern = new ArrayList<Cell>();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private DisplayMode mDisplayMode = DisplayMode.Correct;
    private OnPatternListener mListener;
    private boolean mInStealthMode;
    private boolean mTactileFeedbackEnabled = true;
    private boolean mDrawing;
    private float mTouchX;
    private float mTouchY;

    public LockPatternView(Context context) {
        this(context, null);
    }

    public LockPatternView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setOnPatternListener(OnPatternListener listener) {
        mListener = listener;
    }

    public void setPattern(DisplayMode mode, List<Cell> pattern) {
        mPattern.clear();
        mPattern.addAll(pattern);
        mDisplayMode = mode;
        invalidate();
    }

    public List<Cell> getPattern() {
        return new ArrayList<Cell>(mPattern);
    }

    public DisplayMode getDisplayMode() {
        return mDisplayMode;
    }

    public void setDisplayMode(DisplayMode mode) {
        mDisplayMode = mode;
        invalidate();
    }

    public void clearPattern() {
        mPattern.clear();
        mDisplayMode = DisplayMode.Correct;
        mDrawing = false;
        invalidate();
    }

    public void setInStealthMode(boolean inStealthMode) {
        mInStealthMode = inStealthMode;
        invalidate();
    }

    public void setTactileFeedbackEnabled(boolean enabled) {
        mTactileFeedbackEnabled = enabled;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY
                && MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
            setMeasuredDimension(width, height);
            return;
        }
        // Square otherwise, as large as allowed.
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED)
            width = height;
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED)
            height = width;
        int size = Math.min(width, height);
        setMeasuredDimension(size, size);
    }

    private float cellWidth() {
        return (getWidth() - getPaddingLeft() - getPaddingRight()) / 3f;
    }

    private float cellHeight() {
        return (getHeight() - getPaddingTop() - getPaddingBottom()) / 3f;
    }

    private float centerX(int column) {
        return getPaddingLeft() + (column + 0.5f) * cellWidth();
    }

    private float centerY(int row) {
        return getPaddingTop() + (row + 0.5f) * cellHeight();
    }

    private float radius() {
        return Math.min(cellWidth(), cellHeight()) / 3f;
    }

    /** The cell whose centre is within the hit radius of (x, y), or null. */
    private Cell cellAt(float x, float y) {
        float radius = radius();
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 3; column++) {
                float dx = x - centerX(column);
                float dy = y - centerY(row);
                if (dx * dx + dy * dy <= radius * radius)
                    return Cell.of(row, column);
            }
        }
        return null;
    }

    /**
     * Only the cell under the touch point is added, so a cell passed over between two hits (the
     * middle one on a stroke from (0,0) to (0,2)) is not filled in, unlike the library's view,
     * which adds it.
     */
    private void addCellAt(float x, float y) {
        Cell cell = cellAt(x, y);
        if (cell == null || mPattern.contains(cell))
            return;
        if (mPattern.isEmpty() && mListener != null)
            mListener.onPatternStart();
        mPattern.add(cell);
        if (mTactileFeedbackEnabled) {
            Vibrator vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null)
                vibrator.vibrate(20);
        }
        if (mListener != null)
            mListener.onPatternCellAdded(new ArrayList<Cell>(mPattern));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled())
            return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (getParent() != null)
                    getParent().requestDisallowInterceptTouchEvent(true);
                mPattern.clear();
                mDisplayMode = DisplayMode.Correct;
                mDrawing = true;
                addCellAt(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mDrawing)
                    return false;
                for (int i = 0; i < event.getHistorySize(); i++)
                    addCellAt(event.getHistoricalX(i), event.getHistoricalY(i));
                addCellAt(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_UP:
                if (!mDrawing)
                    return false;
                addCellAt(event.getX(), event.getY());
                mDrawing = false;
                if (!mPattern.isEmpty() && mListener != null)
                    mListener.onPatternDetected(new ArrayList<Cell>(mPattern));
                break;
            case MotionEvent.ACTION_CANCEL:
                if (mDrawing) {
                    clearPattern();
                    if (mListener != null)
                        mListener.onPatternCleared();
                }
                break;
            default:
                return false;
        }
        mTouchX = event.getX();
        mTouchY = event.getY();
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int color = mDisplayMode == DisplayMode.Wrong ? Color.RED
                : mDisplayMode == DisplayMode.Animate ? Color.CYAN : Color.WHITE;
        float radius = radius();
        boolean showPath = !mInStealthMode;

        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(radius / 6f);
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 3; column++) {
                boolean selected = showPath && mPattern.contains(Cell.of(row, column));
                mPaint.setColor(selected ? color : Color.GRAY);
                canvas.drawCircle(centerX(column), centerY(row), radius, mPaint);
                if (selected) {
                    mPaint.setStyle(Paint.Style.FILL);
                    canvas.drawCircle(centerX(column), centerY(row), radius / 3f, mPaint);
                    mPaint.setStyle(Paint.Style.STROKE);
                }
            }
        }

        if (!showPath || mPattern.isEmpty())
            return;
        mPaint.setColor(color);
        mPaint.setStrokeWidth(radius / 4f);
        for (int i = 1; i < mPattern.size(); i++) {
            Cell from = mPattern.get(i - 1);
            Cell to = mPattern.get(i);
            canvas.drawLine(centerX(from.getColumn()), centerY(from.getRow()),
                    centerX(to.getColumn()), centerY(to.getRow()), mPaint);
        }
        if (mDrawing) {
            Cell last = mPattern.get(mPattern.size() - 1);
            canvas.drawLine(centerX(last.getColumn()), centerY(last.getRow()), mTouchX, mTouchY, mPaint);
        }
    }
}

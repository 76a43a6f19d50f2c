/*
 * Stand-in for the fivehundredpx BlurringView library, which no registry here serves: written from
 * what LockerView calls. Each time it is drawn it draws a blurred copy of the view given to
 * setBlurredView: that view drawn into a bitmap an eighth of its size, box-blurred, then drawn
 * scaled up where the view lies. The blurred view must not contain this view.
 */
package com.fivehundredpx.android.blur;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Fixed here, where the library sets these through setDownsampleFactor and setBlurRadius.
 */
public class BlurringView extends View {

    private static final int DOWNSCALE = 8;
    private static final int RADIUS = 2;

    private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private View mBlurredView;
    private Bitmap mBitmap;
    private int[] mPixels;
    private int[] mTemp;

    public BlurringView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBlurredView(View blurredView) {
        mBlurredView = blurredView;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mBlurredView == null || mBlurredView.getWidth() == 0 || mBlurredView.getHeight() == 0)
            return;
        int width = Math.max(1, mBlurredView.getWidth() / DOWNSCALE);
        int height = Math.max(1, mBlurredView.getHeight() / DOWNSCALE);
        if (mBitmap == null || mBitmap.getWidth() != width || mBitmap.getHeight() != height) {
            mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            mPixels = new int[width * height];
            mTemp = new int[width * height];
        }
        float scaleX = mBlurredView.getWidth() / (float) width;
        float scaleY = mBlurredView.getHeight() / (float) height;

        mBitmap.eraseColor(Color.TRANSPARENT);
        Canvas small = new Canvas(mBitmap);
        small.scale(1 / scaleX, 1 / scaleY);
        mBlurredView.draw(small);

        mBitmap.getPixels(mPixels, 0, width, 0, 0, width, height);
        boxBlur(mPixels, mTemp, width, height, true);
        boxBlur(mTemp, mPixels, width, height, false);
        mBitmap.setPixels(mPixels, 0, width, 0, 0, width, height);

        int[] own = new int[2];
        int[] blurred = new int[2];
        getLocationInWindow(own);
        mBlurredView.getLocationInWindow(blurred);
        canvas.save();
        canvas.translate(blurred[0] - own[0], blurred[1] - own[1]);
        canvas.scale(scaleX, scaleY);
        canvas.drawBitmap(mBitmap, 0, 0, mPaint);
        canvas.restore();
    }

    /** One pass of a box blur of RADIUS along rows (horizontal) or columns. */
    private static void boxBlur(int[] in, int[] out, int width, int height, boolean horizontal) {
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int a = 0, r = 0, g = 0, b = 0, n = 0;
                for (int k = -RADIUS; k <= RADIUS; k++) {
                    int xx = horizontal ? x + k : x;
                    int yy = horizontal ? y : y + k;
                    if (xx < 0 || yy < 0 || xx >= width || yy >= height)
                        continue;
                    int c = in[yy * width + xx];
                    a += c >>> 24;
                    r += (c >> 16) & 0xff;
                    g += (c >> 8) & 0xff;
                    b += c & 0xff;
                    n++;
                }
                out[y * width + x] = (a / n) << 24 | (r / n) << 16 | (g / n) << 8 | (b / n);
            }
        }
    }
}

/*
 * Stand-in for the uCrop library's builder, which no registry here serves: written from
 * PHomeActivity's call. start() opens CropActivity (declared in the app's manifest), which
 * centre-crops the source image to the aspect ratio and returns the destination Uri under
 * EXTRA_OUTPUT_URI.
 */
package com.yalantis.ucrop;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class Crop {

    public static final String EXTRA_INPUT_URI = "com.yalantis.ucrop.InputUri";
    public static final String EXTRA_OUTPUT_URI = "com.yalantis.ucrop.OutputUri";
    public static final String EXTRA_ASPECT_RATIO_X = "com.yalantis.ucrop.AspectRatioX";
    public static final String EXTRA_ASPECT_RATIO_Y = "com.yalantis.ucrop.AspectRatioY";

    private final Uri mSource;
    private final Uri mDestination;
    private float mRatioX;
    private float mRatioY;

    private Crop(Uri source, Uri destination) {
        mSource = source;
        mDestination = destination;
    }

    public static Crop of(Uri source, Uri destination) {
        return new Crop(source, destination);
    }

    public Crop withAspectRatio(float x, float y) {
        mRatioX = x;
        mRatioY = y;
        return this;
    }

    /** The crop screen here has no status bar styling to invert; kept for the caller's chain. */
    public Crop useInvertStatusBar() {
        return this;
    }

    public void start(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, CropActivity.class)
                .putExtra(EXTRA_INPUT_URI, mSource)
                .putExtra(EXTRA_OUTPUT_URI, mDestination)
                .putExtra(EXTRA_ASPECT_RATIO_X, mRatioX)
                .putExtra(EXTRA_ASPECT_RATIO_Y, mRatioY);
        activity.startActivityForResult(intent, requestCode);
    }
}

/*
 * Stand-in for the haibison lockpattern library's UI helper, which no registry here serves: the
 * one call the pattern fragments make, written from that call.
 */
package haibison.android.lockpattern.utils;

import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.view.Window;

public class UI {

    private UI() {
    }

    /** On large and xlarge screens a floating (dialog) window is widened; otherwise nothing. */
    public static void adjustDialogSizeForLargeScreens(Window window) {
        if (!window.isFloating())
            return;
        int size = window.getContext().getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        if (size < Configuration.SCREENLAYOUT_SIZE_LARGE)
            return;
        DisplayMetrics metrics = window.getContext().getResources().getDisplayMetrics();
        float part = size == Configuration.SCREENLAYOUT_SIZE_LARGE ? 0.8f : 0.6f;
        window.setLayout((int) (Math.min(metrics.widthPixels, metrics.heightPixels) * part),
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}

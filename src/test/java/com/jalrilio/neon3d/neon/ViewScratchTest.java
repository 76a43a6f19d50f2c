package com.jalrilio.neon3d.neon;

import android.content.Intent;
import com.jalrilio.neon3d.neon.views.NeonView;
import org.junit.Test;

public class ViewScratchTest extends ViewBaseTest {
    @Test
    public void scratch() {
        showLock();
        NeonView w = find(R.id.lock_bg);
        app.sendBroadcast(new Intent("locker.poweron").setPackage(app.getPackageName()));
        for (int i = 0; i < 10; i++) {
            idleFor(300);
            android.animation.ValueAnimator a = org.robolectric.util.ReflectionHelpers.getField(w, "mAnimator");
            System.out.println("DBG " + (a == null ? null : a.getAnimatedValue() + " run=" + a.isRunning() + " paused=" + a.isPaused()) + " up=" + android.os.SystemClock.uptimeMillis() + " filter=" + w.getColorFilter());
        }
    }
}

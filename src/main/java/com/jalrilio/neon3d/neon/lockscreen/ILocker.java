package com.jalrilio.neon3d.neon.lockscreen;

import android.app.PendingIntent;

import com.jalrilio.neon3d.neon.common.PreferencesHelper;

/** What the lock screen's pages (clock, PIN, notifications) ask of the lock. */
public interface ILocker {
    PreferencesHelper getPreferenceHelper();

    void setPendingIntent(PendingIntent intent);

    /**
     * notify true also tells the unlock delegate, which ends its service or activity.
     */
    void unlockScreen(boolean notify);

    void reset();
}

/*
 * Turns system dialog-close broadcasts into listener calls. startWatch registers a receiver that
 * maps the reason extra to onHomePressed or onHomeLongPressed, and stopWatch unregisters it.
 */
package com.jalrilio.neon3d.neon.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.core.content.ContextCompat;

/**
 * Reports the home key and the recent-apps key, which the system announces by closing its
 * dialogs with the reason "homekey" or "recentapps".
 */
public class HomeWatcher {
    private Context mContext;
    private IOnHomePressedListener mListener;
    /**
     * True between startWatch and stopWatch; it keeps the receiver from being registered or
     * unregistered twice.
     */
    private boolean watching = false;

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String reason = intent.getStringExtra("reason");
            // A broadcast with no reason, or one arriving before a listener is set, is dropped;
            // reasons other than the two below match neither branch and are ignored.
            if (mListener == null || reason == null) return;
            if (reason.equals("homekey")) {
                mListener.onHomePressed();
            } else if (reason.equals("recentapps")) {
                mListener.onHomeLongPressed();
            }
        }
    };

    public HomeWatcher(Context context) {
        mContext = context;
    }

    public void setOnHomePressedListener(IOnHomePressedListener listener) {
        mListener = listener;
    }

    /** Registers once; calling again while watching does nothing. */
    public void startWatch() {
        if (watching) return;
        ContextCompat.registerReceiver(mContext, mReceiver,
                new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS), ContextCompat.RECEIVER_NOT_EXPORTED);
        watching = true;
    }

    public void stopWatch() {
        if (!watching) return;
        mContext.unregisterReceiver(mReceiver);
        watching = false;
    }
}

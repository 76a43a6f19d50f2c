/*
 * Subclasses implement onTrackChanged. register attaches one receiver for a fixed list of player
 * broadcast actions to the application context, and each broadcast passes its "track" extra on,
 * which is null when the extra is absent. unregister detaches the receiver and clears the field,
 * so register works again afterwards.
 */
package com.jalrilio.neon3d.neon.lockscreen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.core.content.ContextCompat;

/** Listens to music players' track broadcasts and hands on the playing track's title. */
public abstract class PlayerController {
    private static final String[] ACTIONS = {
            "com.android.music.metachanged",
            "com.android.music.playstatechanged",
            "com.spotify.music.metadatachanged",
            "com.sec.android.app.music.metachanged",
            "com.htc.music.metachanged",
            "com.miui.player.metachanged",
            "com.amazon.mp3.metachanged",
            "fm.last.android.metachanged"};

    /**
     * Null while unregistered; checking it makes repeated register and unregister calls do
     * nothing.
     */
    private BroadcastReceiver mReceiver;

    public abstract void onTrackChanged(String title);

    /** Registers once; calling again while registered does nothing. */
    public void register(Context context) {
        if (mReceiver != null) return;
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onTrackChanged(intent.getStringExtra("track"));
            }
        };
        IntentFilter filter = new IntentFilter();
        for (String action : ACTIONS) {
            filter.addAction(action);
        }
        // the players are other apps
        ContextCompat.registerReceiver(context.getApplicationContext(), mReceiver, filter,
                ContextCompat.RECEIVER_EXPORTED);
    }

    /**
     * Uses the application context, as register does, because a receiver must be unregistered from
     * the same context it was registered with.
     */
    public void unregister(Context context) {
        if (mReceiver == null) return;
        context.getApplicationContext().unregisterReceiver(mReceiver);
        mReceiver = null;
    }
}

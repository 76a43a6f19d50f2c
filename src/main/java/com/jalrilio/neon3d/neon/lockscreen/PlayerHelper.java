/*
 * Maps a command word to a media key code and sends it through AudioManager as a key-down event
 * followed by a key-up event.
 */
package com.jalrilio.neon3d.neon.lockscreen;

import android.content.Context;
import android.media.AudioManager;
import android.view.KeyEvent;

/** Controls the music player in front through media keys. */
public class PlayerHelper {

    /** command: "previous", "next", "play" or "pause". */
    public static void applyCommand(Context context, String command) {
        // Unknown commands, null and "play" all fall back to KEYCODE_MEDIA_PLAY.
        int keyCode = KeyEvent.KEYCODE_MEDIA_PLAY;
        if ("previous".equals(command)) {
            keyCode = KeyEvent.KEYCODE_MEDIA_PREVIOUS;
        } else if ("next".equals(command)) {
            keyCode = KeyEvent.KEYCODE_MEDIA_NEXT;
        } else if ("pause".equals(command)) {
            keyCode = KeyEvent.KEYCODE_MEDIA_PAUSE;
        }
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Both the down and the up event are sent, so the receiving player sees one full key
        // press.
        audioManager.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        audioManager.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }
}

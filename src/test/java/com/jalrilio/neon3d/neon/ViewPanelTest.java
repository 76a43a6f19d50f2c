/*
 * Robolectric tests of the clock page's slide-up panel: each shows the lock, opens the panel and
 * clicks, drags or drives its controls, then checks the system settings, service shadows, status
 * bar icons and button images they change. Buttons that open another app are followed through
 * BlankActivity: blank takes the next started intent, checks that it targets BlankActivity and
 * runs it, and the request it makes for a result is then inspected. assertLockShown checks that
 * the lock is hidden while another app is open and back once BlankActivity ends. Touches go to the
 * lock window's root one frame apart, so the panel's drag sees time pass between them.
 */
package com.jalrilio.neon3d.neon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.hardware.Camera;
import android.media.AudioManager;
import android.os.SystemClock;
import android.net.wifi.WifiManager;
import android.provider.AlarmClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jalrilio.neon3d.neon.lockscreen.Locker;
import com.jalrilio.neon3d.neon.services.LockActivity;
import com.jalrilio.neon3d.neon.views.ThreeStateImageButton;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAudioManager;

import java.util.ArrayList;
import java.util.List;

/** The slide-up panel of the clock page. */
public class ViewPanelTest extends ViewBaseTest {

    private void openPanel() {
        showLock();
        // Sets the panel open directly instead of dragging it; the frame after lets the new state
        // lay out.
        clock().mSlidingUpLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
        idle();
    }

    private AudioManager audio() {
        return (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    }

    /** BlankActivity as Android starts it from the panel's intent. */
    private BlankActivity blank() {
        // The intent is the next one the application shadow recorded, so this must follow the
        // click that started it.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(BlankActivity.class.getName(), started.getComponent().getClassName());
        // setup takes the activity through create, start and resume with that intent.
        return Robolectric.buildActivity(BlankActivity.class, started).setup().get();
    }

    private void assertLockShown(boolean shown) {
        // Both must agree: the LockActivity flag and the lock view, shown or gone.
        assertEquals(shown, LockActivity.started);
        assertEquals(shown ? View.VISIBLE : View.GONE, Locker.getInsntance().getLockerView().getVisibility());
    }

    @Test
    public void togglesChangeTheSettingsAndTheAlarmOpensThroughBlankActivityThenTheLockReturns() throws Exception {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // Wi-Fi starts off, so the panel's click has to turn it on.
        wifi.setWifiEnabled(false);
        openPanel();
        find(R.id.cb_slideup_wifi).performClick();
        find(R.id.cb_slideup_bluetooth).performClick();
        assertTrue(wifi.isWifiEnabled());
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        // The Bluetooth toggle also shows its status bar icon.
        assertEquals(View.VISIBLE, find(R.id.im_stat_bluetooth).getVisibility());

        find(R.id.im_slideup_timmer).performClick();
        BlankActivity blank = blank();
        // BlankActivity passes the alarm request on for a result, and the lock stays hidden while
        // that is open.
        Intent alarm = shadowOf(blank).getNextStartedActivityForResult().intent;
        assertEquals(AlarmClock.ACTION_SET_ALARM, alarm.getAction());
        assertLockShown(false);
        // the user comes back from the alarm app
        Thread.sleep(250);
        // Even a cancelled result brings the lock back and finishes BlankActivity.
        shadowOf(blank).receiveResult(alarm, Activity.RESULT_CANCELED, null);
        idle();
        assertLockShown(true);
        assertTrue(blank.isFinishing());
    }

    /** One touch event on the lock window, then one frame. */
    private static void touch(int action, float x, float y) {
        // Every event has a down time of 0 and the current uptime as its event time; it is
        // recycled once dispatched.
        MotionEvent e = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0);
        Locker.getInsntance().getLockerView().dispatchTouchEvent(e);
        e.recycle();
        idle();
    }

    @Test
    public void aTapOnThePanelsTitleLeavesItOpen() {
        openPanel();
        View title = find(R.id.tvname);
        // The touch lands in the middle of the title, in root coordinates.
        float[] at = inLock(title, title.getWidth() / 2f, title.getHeight() / 2f);
        touch(MotionEvent.ACTION_DOWN, at[0], at[1]);
        // A down and an up with no move between them is a tap, which must not close the panel.
        touch(MotionEvent.ACTION_UP, at[0], at[1]);
        assertEquals(SlidingUpPanelLayout.PanelState.EXPANDED, clock().mSlidingUpLayout.getPanelState());
    }

    @Test
    public void aQuickDragUpFromJustBelowTheHandlesTopEdgeOpensThePanel() {
        showLock();
        // The second child of SlidingUpPanelLayout is the sliding panel; the touch starts 8 px
        // below its top edge.
        View panel = clock().mSlidingUpLayout.getChildAt(1);
        float[] at = inLock(panel, panel.getWidth() / 2f, 8);
        touch(MotionEvent.ACTION_DOWN, at[0], at[1]);
        // Five moves of 25 px up, one frame apart, carry the finger 125 px in about 80 ms.
        for (int i = 1; i <= 5; i++) {
            touch(MotionEvent.ACTION_MOVE, at[0], at[1] - 25 * i);
        }
        touch(MotionEvent.ACTION_UP, at[0], at[1] - 125);
        // A second of frames lets the panel settle after the fling.
        idleFor(1000);
        assertEquals(SlidingUpPanelLayout.PanelState.EXPANDED, clock().mSlidingUpLayout.getPanelState());
    }

    @Test
    public void rotationAndAirplaneTogglesWriteTheirSettingsBothWays() {
        openPanel();
        ThreeStateImageButton rotation = find(R.id.cb_slideup_orientation);
        rotation.performClick();
        // The first click turns auto-rotation on and the second turns it off, and the status bar
        // icon follows each.
        assertEquals(1, Settings.System.getInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, -1));
        assertEquals(View.VISIBLE, find(R.id.im_stat_rotate).getVisibility());
        rotation.performClick();
        assertEquals(0, Settings.System.getInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, -1));
        assertEquals(View.GONE, find(R.id.im_stat_rotate).getVisibility());
        // from Android 4.2 apps may not switch airplane mode, so its toggle is hidden
        assertEquals(View.GONE, find(R.id.cb_slideup_plane).getVisibility());
    }

    @Test
    public void ringButtonCyclesSilentVibrateRing() {
        openPanel();
        ImageView ring = find(R.id.ckb_layout_slideup_mute);
        ring.performClick();
        // Each click moves one step, from silent to vibrate to normal, with the button image
        // following.
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio().getRingerMode());
        assertEquals(R.drawable.ic_mode_mute, drawableRes(ring));
        assertEquals(View.VISIBLE, find(R.id.im_stat_silent).getVisibility());
        ring.performClick();
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio().getRingerMode());
        assertEquals(R.drawable.ic_mode_vibrate, drawableRes(ring));
        // Vibrate does not count as silent here, so the silent icon hides.
        assertEquals(View.GONE, find(R.id.im_stat_silent).getVisibility());
        ring.performClick();
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio().getRingerMode());
        assertEquals(R.drawable.ic_mode_ring, drawableRes(ring));
    }

    @Test
    public void brightnessSwitchesAutoAndManualAndTheBarsSetBrightnessAndVolume() {
        // Set before the panel opens, so the bar starts at 80.
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 80);
        openPanel();
        ImageView mode = find(R.id.imageView2);
        SeekBar brightness = find(R.id.sb_slideup_brightness);
        mode.performClick();
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC,
                Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, -1));
        // In automatic mode the bar is disabled and the button shows the auto image.
        assertFalse(brightness.isEnabled());
        assertEquals(R.drawable.ic_auto_brightness, drawableRes(mode));
        mode.performClick();
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL,
                Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, -1));
        assertTrue(brightness.isEnabled());
        assertEquals(80, brightness.getProgress());

        // The bar's listener is called directly with fromUser true, as a drag would call it.
        shadowOf(brightness).getOnSeekBarChangeListener().onProgressChanged(brightness, 204, true);
        idle();
        assertEquals(204, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1));
        // 204 on the 255 scale is 0.8, which is applied to the lock window itself.
        assertEquals(0.8f, Locker.getInsntance().getWindowLayoutParams().screenBrightness, 0.001f);
        // too dark a value is not written
        shadowOf(brightness).getOnSeekBarChangeListener().onProgressChanged(brightness, 5, true);
        idle();
        assertEquals(204, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1));

        SeekBar volume = find(R.id.sb_slideup_volumn);
        // The volume bar spans the music stream's whole range.
        assertEquals(audio().getStreamMaxVolume(AudioManager.STREAM_MUSIC), volume.getMax());
        // setProgress reports to the bar's listener with fromUser false; the music volume is
        // expected to follow.
        volume.setProgress(3);
        assertEquals(3, audio().getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void flashButtonTurnsTheTorchOnAndOff() {
        // The device reports a camera flash before the panel is built.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        openPanel();
        ImageView flash = find(R.id.im_slideup_flash);
        flash.performClick();
        idle();
        // The camera the page opened for the torch.
        Camera camera = clock().getCamera();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        // The button image follows the torch state.
        assertEquals(R.drawable.ic_slide_flash_selected, drawableRes(flash));
        flash.performClick();
        idle();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
        assertEquals(R.drawable.ic_slide_flash_normal, drawableRes(flash));
        // with the torch off the camera is free for other apps
        assertTrue(shadowOf(camera).isReleased());
    }

    @Test
    public void calculatorCameraAndTheEmergencyLinkOpenThroughBlankActivity() {
        PackageInfo calc = new PackageInfo();
        calc.packageName = "com.example.calculator";
        // Installs a calculator package and a launcher entry for it, so a search for launchable
        // activities in that package finds Main.
        shadowOf(app.getPackageManager()).installPackage(calc);
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new android.content.pm.ActivityInfo();
        launcher.activityInfo.packageName = calc.packageName;
        launcher.activityInfo.name = "Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setPackage(calc.packageName), launcher);
        // A passcode lock with style 0 is configured before the lock is shown; the emergency link
        // is clicked later under it.
        prefs().edit().putInt("pref_sec_lock_style", 0).putString("pref_passcode", "1234").commit();
        openPanel();
        find(R.id.im_slideup_calculator).performClick();
        BlankActivity blank = blank();
        // BlankActivity starts an activity in the calculator's package for a result.
        assertEquals(calc.packageName, shadowOf(blank).getNextStartedActivityForResult().intent.getComponent().getPackageName());
        assertLockShown(false);
        // Leaving BlankActivity with back brings the lock back.
        blank.onBackPressed();
        assertLockShown(true);

        find(R.id.im_slideup_camera).performClick();
        blank = blank();
        // The camera button asks for the still-image camera.
        assertEquals(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA, shadowOf(blank).getNextStartedActivityForResult().intent.getAction());
        blank.onBackPressed();

        find(R.id.tv_forget).performClick();
        blank = blank();
        // The emergency link asks for the emergency dialer, and the lock stays hidden.
        assertEquals("com.android.phone.EmergencyDialer.DIAL", shadowOf(blank).getNextStartedActivityForResult().intent.getAction());
        assertLockShown(false);
    }

    @Test
    public void withNoCalculatorTheLockComesBackAtOnce() {
        // No calculator is installed here.
        openPanel();
        find(R.id.im_slideup_calculator).performClick();
        BlankActivity blank = blank();
        // BlankActivity finishes at once, and the lock comes straight back.
        assertTrue(blank.isFinishing());
        assertLockShown(true);
    }

    @Test
    public void musicButtonsSendMediaKeysAndTheTrackTitleShows() {
        openPanel();
        ShadowAudioManager audio = shadowOf(audio());
        find(R.id.btn_slide_music_prev).performClick();
        // Play is clicked once with no music active and once with music active, so it sends play
        // first and then pause.
        find(R.id.tbtn_slide_music_play).performClick();
        audio.setIsMusicActive(true);
        find(R.id.tbtn_slide_music_play).performClick();
        find(R.id.btn_slide_music_next).performClick();
        List<Integer> keys = new ArrayList<>();
        // Only key-down events are kept, so each press counts once whatever up events follow.
        for (KeyEvent e : audio.getDispatchedMediaKeyEvents()) {
            if (e.getAction() == KeyEvent.ACTION_DOWN) keys.add(e.getKeyCode());
        }
        assertEquals(List.of(KeyEvent.KEYCODE_MEDIA_PREVIOUS, KeyEvent.KEYCODE_MEDIA_PLAY,
                KeyEvent.KEYCODE_MEDIA_PAUSE, KeyEvent.KEYCODE_MEDIA_NEXT), keys);
        // while music plays, the play button shows its checked (pause) state
        idleFor(5000);
        assertTrue(((ThreeStateImageButton) find(R.id.tbtn_slide_music_play)).isChecked());

        // The track extra of this broadcast becomes the song title.
        app.sendBroadcast(new Intent("com.android.music.metachanged").putExtra("track", "Neon Nights"));
        idle();
        assertEquals("Neon Nights", ((TextView) find(R.id.tv_music_name_song)).getText().toString());

        // closing the panel brings the play button in step at once
        audio.setIsMusicActive(false);
        clock().mSlidingUpLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        ThreeStateImageButton play = find(R.id.tbtn_slide_music_play);
        // The button reflects that music had already stopped when the panel collapsed.
        assertFalse(play.isChecked());
        // the polling ends with the lock
        audio.setIsMusicActive(true);
        idleFor(5000);
        Locker.getInsntance().unlockScreen(false);
        // Music runs through five seconds of frames, the lock closes, then music stops; a second
        // later the button must still show checked.
        audio.setIsMusicActive(false);
        idleFor(1000);
        assertTrue(play.isChecked());
    }
}

/*
 * Robolectric tests that set preferences or system state, show the lock through its service, then
 * read the clock page's views by id: the time, date and status texts, the status bar icons, the
 * notification tray and the wallpaper's colour filter. Broadcasts stand in for the system's
 * reports, and each is followed by at least one frame so the receivers' work lands before the
 * asserts. localHour shifts the default time zone, and restoreZone puts it back after each test.
 * The wallpaper tests first wait in real time for the image, then move the clock frame by frame
 * and compare colour matrices.
 */
package com.jalrilio.neon3d.neon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.LinearGradient;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrilio.neon3d.neon.lockscreen.Locker;
import com.jalrilio.neon3d.neon.views.NeonView;
import com.jalrilio.neon3d.neon.views.SlideTextView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** The clock page and the lock screen's own status bar. */
public class ViewClockPageTest extends ViewBaseTest {
    /**
     * JUnit builds a fresh instance for each test, so this holds the zone that was the default
     * before the test began.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        // Without this, a zone set by localHour would carry over into later tests in the same run.
        TimeZone.setDefault(zone);
    }

    /** Puts the device in a zone where the local hour is now the given one. */
    private static void localHour(int hour) {
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // Picks the whole-hour offset in -11..12 that turns the current UTC hour into the wanted
        // one: at UTC 20:xx, hour 13 gives floorMod(13 - 20 + 11, 24) - 11 = -7, so 20 - 7 = 13;
        // hour 0 gives floorMod(-9, 24) - 11 = 4, and 20 + 4 wraps to 0.
        int offset = Math.floorMod(hour - utc.get(Calendar.HOUR_OF_DAY) + 11, 24) - 11;
        // %+03d writes a sign and two digits, so -7 becomes GMT-07:00 and 4 becomes GMT+04:00.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format(Locale.US, "GMT%+03d:00", offset)));
    }

    private void assertTime(String hour, int id) {
        String shown = ((TextView) find(id)).getText().toString();
        // matches needs the whole text to fit, so hour 1 accepts 1:05 but not 13:05 or 11:05; the
        // shown text is the failure message.
        assertTrue(shown, shown.matches(hour + ":[0-5][0-9]"));
    }

    @Test
    public void timeDateAndTextsShowInTheChosenColoursAndRenewOnTimeTick() {
        // 13:xx reads as 1 on a 12-hour clock, which the asserts below expect with pref_format
        // off.
        localHour(13);
        prefs().edit().putBoolean("pref_format", false).putString("pref_dateFormat", "yyyy MMMM")
                .putInt("pref_timeTextColor", 0xFFFF0000).putInt("pref_dateTextColor", 0xFF00FF00)
                .putInt("pref_statusTextColor", 0xFF0000FF).putString("pref_lock_screen_text", "Neon")
                .putString("pref_lock_slider", "swipe me").commit();
        // The preferences are committed before the lock is shown, so the page is built from them.
        showLock();
        TextView time = find(R.id.tv_clock);
        TextView date = find(R.id.tv_date);
        TextView status = find(R.id.tv_lockName);
        SlideTextView slide = find(R.id.tv_slide_text);
        assertTime("1", R.id.tv_clock);
        assertEquals(0xFFFF0000, time.getCurrentTextColor());
        // The expected date uses the same pattern as pref_dateFormat above.
        String today = new SimpleDateFormat("yyyy MMMM", Locale.US).format(new Date());
        assertEquals(today, date.getText().toString());
        assertEquals(0xFF00FF00, date.getCurrentTextColor());
        assertEquals(View.VISIBLE, status.getVisibility());
        assertEquals("Neon", status.getText().toString());
        assertEquals(0xFF0000FF, status.getCurrentTextColor());
        assertEquals("swipe me", slide.getText().toString());
        // the shine runs across the slide text
        slide.draw(new Canvas(Bitmap.createBitmap(480, 100, Bitmap.Config.ARGB_8888)));
        assertTrue(slide.getPaint().getShader() instanceof LinearGradient);

        // Emptied first, so the asserts after the tick prove both texts were written again and not
        // just left over from the start.
        time.setText("");
        date.setText("");
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        // One frame lets the tick's receiver run on the main looper.
        idle();
        assertTime("1", R.id.tv_clock);
        assertEquals(today, date.getText().toString());
    }

    @Test
    public void twelveHourClockShowsMidnightAsTwelveAnd24HourClockKeepsTheHour() {
        // Local midnight, which the 12-hour clock must show as 12 rather than 0.
        localHour(0);
        prefs().edit().putBoolean("pref_format", false).commit();
        showLock();
        assertTime("12", R.id.tv_clock);
        localHour(13);
        // initViews writes the page's texts again in the new zone without starting the service
        // again.
        clock().initViews(Locker.getInsntance());
        assertTime("1", R.id.tv_clock);
        // The switch goes through the live preference helper, so the next initViews shows the hour
        // as 13.
        Locker.getInsntance().getPreferenceHelper().setIs24(true);
        clock().initViews(Locker.getInsntance());
        assertTime("13", R.id.tv_clock);
    }

    @Test
    public void statusTextOffHidesItAndTheShineStopsOnRequest() {
        prefs().edit().putBoolean("pref_key_status", false).commit();
        showLock();
        assertEquals(View.GONE, find(R.id.tv_lockName).getVisibility());
        SlideTextView slide = find(R.id.tv_slide_text);
        // With the shine stopped before a draw, the paint is left without a shader.
        slide.setStart(false);
        slide.draw(new Canvas(Bitmap.createBitmap(480, 100, Bitmap.Config.ARGB_8888)));
        assertNull(slide.getPaint().getShader());
    }

    private void battery(int level, int plugged) {
        // The scale is 100, so the level extra is already the percent the text shows.
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_PLUGGED, plugged));
        idle();
    }

    @Test
    public void statusBarShowsBatteryNetworkBluetoothSilentAndRotationAsReported() {
        // Written before the lock is shown, so the rotation icon is visible from the first frame.
        Settings.System.putInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
        showLock();
        TextView level = find(R.id.tv_stat_battery);
        ImageView batteryIcon = find(R.id.im_stat_battery);
        assertEquals(View.VISIBLE, find(R.id.im_stat_rotate).getVisibility());

        // The icons for 40, 90 and 20 percent are checked in turn, then 20 percent on USB, where
        // the charging icon replaces the level's icon.
        battery(40, 0);
        assertEquals("40%", level.getText().toString());
        assertEquals(R.drawable.ic_battery2, drawableRes(batteryIcon));
        battery(90, 0);
        assertEquals(R.drawable.ic_battery4, drawableRes(batteryIcon));
        battery(20, 0);
        assertEquals(R.drawable.ic_battery1, drawableRes(batteryIcon));
        battery(20, BatteryManager.BATTERY_PLUGGED_USB);
        assertEquals(R.drawable.ic_battery_charging, drawableRes(batteryIcon));

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The shadow reports a connected Wi-Fi network; the broadcast after it makes the status
        // bar look again.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        ImageView internet = find(R.id.im_stat_inernet);
        assertEquals(View.VISIBLE, internet.getVisibility());
        assertEquals(R.drawable.ic_stat_wifi, drawableRes(internet));

        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        // Both reports arrive before a single frame, so both icons are checked together.
        app.sendBroadcast(new Intent(AudioManager.RINGER_MODE_CHANGED_ACTION)
                .putExtra(AudioManager.EXTRA_RINGER_MODE, AudioManager.RINGER_MODE_SILENT));
        idle();
        assertEquals(View.VISIBLE, find(R.id.im_stat_bluetooth).getVisibility());
        assertEquals(View.VISIBLE, find(R.id.im_stat_silent).getVisibility());
        // Once normal ringing is back, the silent icon goes away.
        app.sendBroadcast(new Intent(AudioManager.RINGER_MODE_CHANGED_ACTION)
                .putExtra(AudioManager.EXTRA_RINGER_MODE, AudioManager.RINGER_MODE_NORMAL));
        idle();
        assertEquals(View.GONE, find(R.id.im_stat_silent).getVisibility());
    }

    @Test
    public void signalStrengthPicksTheBarsAndNoSimShowsNoService() {
        showLock();
        ImageView bars = find(R.id.im_stat_network);
        // The view's handler is called directly instead of through telephony; strength 50 picks
        // the third bars icon and 100 the fifth.
        Locker.getInsntance().getLockerView().onSignalStrenghtChange(50, TelephonyManager.SIM_STATE_READY);
        assertEquals(View.VISIBLE, bars.getVisibility());
        assertEquals(R.drawable.ic_stat_signal_3, drawableRes(bars));
        Locker.getInsntance().getLockerView().onSignalStrenghtChange(100, TelephonyManager.SIM_STATE_READY);
        assertEquals(R.drawable.ic_stat_signal_5, drawableRes(bars));
        // An absent SIM hides the bars even at strength 75 and writes the no-service text instead.
        Locker.getInsntance().getLockerView().onSignalStrenghtChange(75, TelephonyManager.SIM_STATE_ABSENT);
        assertEquals(View.GONE, bars.getVisibility());
        assertEquals(app.getString(R.string.no_service), ((TextView) find(R.id.tv_stat_network)).getText().toString());
    }

    @Test
    public void withoutTheCustomStatusBarTheTrayHoldsAPlainStripOrNothing() {
        prefs().edit().putBoolean("pref_custom_status_bar", false).putInt("pref_status_bg_color", 0xFF112233).commit();
        showLock();
        ViewGroup tray = find(R.id.notification_tray);
        // Without the custom bar the tray holds just one child, a strip at half alpha, and no
        // battery text exists.
        assertEquals(1, tray.getChildCount());
        assertNull(find(R.id.tv_stat_battery));
        assertEquals(0.5f, tray.getChildAt(0).getAlpha(), 0f);
        // The lock is closed so that the next showLock starts a new service.
        Locker.getInsntance().unlockScreen(false);

        prefs().edit().putBoolean("pref_show_status_bar", false).commit();
        // Drops the cached preference helper so the new value is read on the next show.
        reloadPrefs();
        showLock();
        assertEquals(0, ((ViewGroup) find(R.id.notification_tray)).getChildCount());
    }

    private static float[] hue(NeonView view) {
        // Copies the wallpaper filter's colour matrix out as its 20 floats; the cast needs a
        // ColorMatrixColorFilter, so this is only called while one is set.
        ColorMatrix m = new ColorMatrix();
        ((ColorMatrixColorFilter) view.getColorFilter()).getColorMatrix(m);
        return m.getArray();
    }

    /** Glide loads the wallpaper on its own threads; its arrival starts the colours afresh. */
    private NeonView loadedWallpaper() throws InterruptedException {
        NeonView wallpaper = find(R.id.lock_bg);
        // Up to 500 rounds of 10 ms real sleep, about five seconds, each followed by a frame so
        // the main looper can deliver Glide's result.
        for (int i = 0; i < 500 && wallpaper.getDrawable() == null; i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(wallpaper.getDrawable() instanceof BitmapDrawable);
        return wallpaper;
    }

    @Test
    public void wallpaperColoursTurnWhileTheScreenIsOnAndStandStillWhenItIsOff() throws Exception {
        showLock();
        NeonView wallpaper = loadedWallpaper();
        // The power-on broadcast is addressed to the app's own package; one second of frames lets
        // the colours start turning.
        app.sendBroadcast(new Intent("locker.poweron").setPackage(app.getPackageName()));
        idleFor(1000);
        float[] first = hue(wallpaper);
        boolean turned = false;
        // Up to 30 steps of 100 ms, three seconds in all, are watched for any change in the
        // matrix.
        for (int i = 0; i < 30 && !turned; i++) {
            idleFor(100);
            turned = !Arrays.equals(first, hue(wallpaper));
        }
        assertTrue(turned);
        app.sendBroadcast(new Intent("locker.poweroff").setPackage(app.getPackageName()));
        // The matrix is read one second after power-off, and another second must leave it
        // unchanged.
        idleFor(1000);
        float[] off = hue(wallpaper);
        idleFor(1000);
        assertTrue(Arrays.equals(off, hue(wallpaper)));
        // and they stop for good with the lock
        app.sendBroadcast(new Intent("locker.poweron").setPackage(app.getPackageName()));
        // The colours are turning again when the lock is closed, and one frame later the filter is
        // gone.
        idleFor(100);
        Locker.getInsntance().unlockScreen(false);
        idle();
        assertNull(wallpaper.getColorFilter());
    }

    @Test
    public void withAutoColourOffTheWallpaperKeepsItsColours() throws Exception {
        prefs().edit().putBoolean("pref_auto_theme_color", false).commit();
        showLock();
        NeonView wallpaper = loadedWallpaper();
        app.sendBroadcast(new Intent("locker.poweron").setPackage(app.getPackageName()));
        idleFor(300);
        // With auto colour off, power-on sets no filter at all.
        assertNull(wallpaper.getColorFilter());
    }
}

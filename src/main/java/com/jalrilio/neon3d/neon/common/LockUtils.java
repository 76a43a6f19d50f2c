/*
 * Groups static helpers for the lock screen into nested classes: view animations with haptic
 * feedback, vibration and sound, dp and screen-size measurement, soft-key detection, clock text,
 * and reading or writing system settings such as brightness, airplane mode, rotation, ringer,
 * Wi-Fi and Bluetooth. AnimUtil.animShake calls DeviceUtil.runVibrate, so a shake comes with a 500
 * ms buzz wherever a vibrator exists. SoftKeyHelper keeps its last measurement in a static field
 * that getSoftKeyHeight reads, so hasSoftKeys has to run first. SystemUtil.setBrightness applies
 * the value to an Activity window or to the Locker overlay's layout params.
 */
package com.jalrilio.neon3d.neon.common;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.jalrilio.neon3d.neon.R;
import com.jalrilio.neon3d.neon.lockscreen.Locker;

import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Locale;

public class LockUtils {
    /**
     * SDK level read once at class load; SoftKeyHelper and the airplane-mode methods compare
     * against it. It is public and not final, so an assignment anywhere else changes those
     * branches.
     */
    public static int API = android.os.Build.VERSION.SDK_INT;

    /**
     * The touch listener returns false, so each touch still reaches the view's own handling and
     * the click listener below fires as usual. Any touch listener already set on the view is
     * replaced.
     */
    public static void setOnClickListener(final View parent, View.OnClickListener onClickListener) {
        parent.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });
        parent.setOnClickListener(onClickListener);
    }

    /**
     * Starts XML animations from R.anim on a target view; every call loads a new Animation
     * instance, so separate calls do not share animation state.
     */
    public static class AnimUtil {
        public static void animAlphaOut(Context context, View target) {
            Animation animOut = AnimationUtils.loadAnimation(
                    context, R.anim.alpha_out);
            target.startAnimation(animOut);
        }

        public static void animShake(Context context, View target) {
            Animation animShake = AnimationUtils.loadAnimation(
                    context, R.anim.shake);
            target.startAnimation(animShake);
            // Haptic feedback runs alongside the shake; runVibrate returns without effect when the
            // device has no vibrator.
            DeviceUtil.runVibrate(context);
        }

        /**
         * Zooms out, then back in: the zoom-in starts when the zoom-out ends.
         */
        public static void animZoom(Context context, final View target) {
            Animation animZoomOut = AnimationUtils.loadAnimation(
                    context, R.anim.zoom_out);
            // Final so that the anonymous listener below can start it from onAnimationEnd.
            final Animation animZoomIn = AnimationUtils.loadAnimation(
                    context, R.anim.zoom_in);
            animZoomOut.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation animation) {
                }

                public void onAnimationRepeat(Animation animation) {
                }

                public void onAnimationEnd(Animation animation) {
                    target.startAnimation(animZoomIn);
                }
            });
            target.startAnimation(animZoomOut);
        }

    }

    /**
     * Both vibration methods use the same guards in the same order: missing service, then missing
     * hardware, then a switch on API level.
     */
    public static class DeviceUtil {
        public static void runVibrate(Context context) {
            Vibrator vibrator = (Vibrator) context
                    .getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator == null)
                return;
            if (!vibrator.hasVibrator())
                return;
            // From API 26 the one-shot VibrationEffect form is used with the default amplitude;
            // older levels use the plain millisecond overload. Both paths last 500 ms.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                vibrator.vibrate(500);
            }
        }

        /**
         * Same flow as runVibrate, with a 50 ms pulse instead of 500 ms.
         */
        public static void runVibrateDot(Context context) {
            Vibrator vibrator = (Vibrator) context
                    .getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator == null)
                return;
            if (!vibrator.hasVibrator())
                return;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                vibrator.vibrate(50);
            }
        }

        /**
         * Each call creates its own MediaPlayer and releases it in the completion callback.
         * MediaPlayer.create returns null when the resource cannot be prepared; that and any other
         * exception are swallowed, and nothing plays.
         */
        public static void playSound(Context context) {
            try {
                MediaPlayer player = MediaPlayer.create(context, R.raw.sound);
                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mp.release();
                    }
                });
                player.start();
            } catch (Exception e) { // DO NOT WORRY ABOUT EXCEPTION
            }
        }

        public static boolean isHuawei() {
            return Build.MANUFACTURER.toLowerCase(Locale.ROOT).contains("huawei");
        }
    }

    public static class DpiUtil {
        /**
         * Converts density-independent pixels with the current display metrics: for example, 16 dp
         * at density 2.0 gives 32.0 px. The float result is not rounded.
         */
        public static float dipToPx(Context context, float dip) {
            return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    dip, context.getResources().getDisplayMetrics());
        }
    }

    public static class ScreenUtil {

        /**
         * Looks up the framework dimension status_bar_height by name. getIdentifier returns 0 when
         * it is absent, and then the fixed 24 is returned as a raw pixel count.
         */
        public static int getStatusBarHeight(Context context) {
            int statusbarHeight = 24;
            int resourceId = 24;
            try {
                resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
            } catch (Exception e) {

            }
            if (resourceId < 1)
                return statusbarHeight;
            return context.getResources().getDimensionPixelSize(resourceId);
        }

        /**
         * Returns {width, height} from the resources' display metrics, which describe the app's
         * usable area and can leave out system bars.
         */
        public static int[] getCameraSize(Context context) {
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            int w = dm.widthPixels;
            int h = dm.heightPixels;
            return new int[]{w, h};
        }

        /**
         * Uses the deprecated Display.getHeight, which gives the usable height rather than the
         * full panel; getScreenSize returns the real resolution.
         */
        public static int getScreenHeight(Context con) {
            WindowManager wm = (WindowManager) con
                    .getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            return display.getHeight();
        }

        public static int getScreenWidth(Context con) {
            WindowManager wm = (WindowManager) con
                    .getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            return display.getWidth();
        }

        /**
         * get real screen resolution
         */
        public static int[] getScreenSize(Activity con) {
            int screenWidth = 0;
            int screenHeight = 0;
            Display display = con.getWindowManager().getDefaultDisplay();
            // API 17 and up read the real metrics, including the area behind navigation bars. API
            // 14 to 16 look up getRawWidth and getRawHeight by reflection and fall back to the
            // usable size if that fails; below API 14 only the usable size is read.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                DisplayMetrics realMetrics = new DisplayMetrics();
                display.getRealMetrics(realMetrics);
                screenWidth = realMetrics.widthPixels;
                screenHeight = realMetrics.heightPixels;
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                try {
                    Method mGetRawH = Display.class.getMethod("getRawHeight");
                    Method mGetRawW = Display.class.getMethod("getRawWidth");
                    screenWidth = (Integer) mGetRawW.invoke(display);
                    screenHeight = (Integer) mGetRawH.invoke(display);
                } catch (Exception e) {
                    screenWidth = display.getWidth();
                    screenHeight = display.getHeight();
                }

            } else {
                screenWidth = display.getWidth();
                screenHeight = display.getHeight();

            }

            // Ordered {width, height}, the same order as getCameraSize.
            return new int[]{screenWidth, screenHeight};

        }

    }

    /**
     * Detects on-screen navigation keys by comparing the real display size with the usable size,
     * and stores the height difference in sSoftKeyHeight.
     */
    public static class SoftKeyHelper {

        /**
         * Last height difference measured by hasSoftKeys and shared by all callers. It stays 0
         * until a call has reached the measuring branch.
         */
        private static int sSoftKeyHeight;

        public static int getSoftKeyHeight() {
            return sSoftKeyHeight;
        }

        public static boolean hasSoftKeys(Context context, WindowManager windowManager) {
            // From KitKat on, the method returns false without measuring. Only API 17 and 18 with
            // a non-null WindowManager reach the comparison below.
            if (API >= Build.VERSION_CODES.KITKAT) {
                return false;
            }
            if (API >= Build.VERSION_CODES.JELLY_BEAN_MR1 && windowManager != null) {
                Display d = windowManager.getDefaultDisplay();

                DisplayMetrics realDisplayMetrics = new DisplayMetrics();
                d.getRealMetrics(realDisplayMetrics);

                int realHeight = realDisplayMetrics.heightPixels;
                int realWidth = realDisplayMetrics.widthPixels;

                DisplayMetrics displayMetrics = new DisplayMetrics();
                d.getMetrics(displayMetrics);

                int displayHeight = displayMetrics.heightPixels;
                int displayWidth = displayMetrics.widthPixels;
                // Example: a real 1080x1920 against a usable 1080x1800 stores 120 and returns
                // true. Equal sizes store 0 and return false.
                sSoftKeyHeight = realHeight - displayHeight;

                return (realWidth - displayWidth) > 0 || sSoftKeyHeight > 0;
            }
            return false;
        }
    }

    public static class TimeUtils {
        /*
         * if 24/AM/PM
         */
        public static String getTimeAsString(boolean is24) {
            // Formats the current local time as H:MM with no zero padding on the hour. In 12-hour
            // mode, hours 13 to 23 lose 12 and midnight becomes 12, noon stays 12, and no AM/PM
            // marker is added. Examples: 00:07 gives 12:07 and 21:05 gives 9:05; in 24-hour mode,
            // 09:30 gives 9:30.
            Calendar c = Calendar.getInstance();
            int hour = c.get(Calendar.HOUR_OF_DAY);
            int minute = c.get(Calendar.MINUTE);

            if (!is24) {
                if (hour > 12) {
                    hour -= 12;
                }
                if (hour == 0) {
                    hour = 12;
                }
            }


            // Minutes below 10 get a leading zero, so 14:05 prints as 14:05 rather than 14:5.
            if (minute < 10) {
                return String.valueOf(hour) + ":0" + String.valueOf(minute);
            } else {
                return String.valueOf(hour) + ":" + String.valueOf(minute);
            }

        }
    }

    /**
     * Reads and writes device-wide state through Settings, AudioManager, WifiManager and
     * BluetoothAdapter. Writes to Settings.System need the app to hold permission to modify system
     * settings.
     */
    public static class SystemUtil {

        /**
         * Created when the class is initialized, so it binds to the Looper of whichever thread
         * first uses SystemUtil. That thread must have a Looper, or the Handler constructor
         * throws.
         */
        static Handler handler = new Handler();

        public static boolean isAutoBrightness(Context aContext) {
            boolean automicBrightness = false;
            try {
                // Returns true only in automatic mode; manual mode and a missing setting both give
                // false.
                automicBrightness = Settings.System
                        .getInt(aContext.getContentResolver(),
                                Settings.System.SCREEN_BRIGHTNESS_MODE)== Settings.System
                        .SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();

            }
            return automicBrightness;
        }

        public static int getBrightness(Context aContext) {
            // Returns the stored manual brightness in the range 0 to 255, or 255 when the setting
            // cannot be found.
            int mBrightness = 255;
            try {
                mBrightness = Settings.System.getInt(aContext.getContentResolver(),
                        Settings.System.SCREEN_BRIGHTNESS);

            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
            return mBrightness;
        }

        public static void setAutoBrightness(Context aContext, boolean auto) {
            Settings.System.putInt(aContext.getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS_MODE, auto ? Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC
                            : Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        }

        /**
         * 获取方向旋转状态
         *
         * @param context 获取方向旋转状态
         * @return true：开启了方向感应自动旋转屏幕 false：关闭了方向感应自动选择屏幕
         */
        public static boolean isAutoOrientaitonEnable(Context context) {
            // A missing key defaults to 0, so a missing setting reads as auto-rotate off.
            return Settings.System.getInt(context.getContentResolver(),
                    "accelerometer_rotation", 0) == 1;
        }

        /**
         * 获取蓝牙是否打开
         *
         * @return true/false
         */
        public static boolean isBluetoothEnble() {
            // Precondition: the device has Bluetooth, because getDefaultAdapter returns null when
            // it has none.
            return BluetoothAdapter.getDefaultAdapter().isEnabled();
        }

        /**
         * 判断设备是否支持闪光灯
         */
        public static boolean isFlashSupported(PackageManager pm) {
            return pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
        }

        /**
         * 飞行模式是否开启
         *
         * @return true false
         */
        public static boolean isPlaneEnable(Context context) {
            // Always reads the System table, unlike isAirplaneModeOn, which uses Settings.Global
            // from API 17 on.
            return Settings.System.getInt(context.getContentResolver(),
                    Settings.System.AIRPLANE_MODE_ON, 0) != 0;
        }

        public static boolean isSilentEnable(Context context) {
            AudioManager audio = (AudioManager) context
                    .getSystemService(Context.AUDIO_SERVICE);
            // Only RINGER_MODE_SILENT counts; vibrate mode gives false.
            if (audio.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
                return true;
            } else {
                return false;
            }
        }

        /**
         * 获取铃声模式
         */
        public static int getRingMode(Context context) {
            AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            // Returns one of AudioManager's RINGER_MODE_* constants, the same values that
            // updateRingerMode accepts.
            return am.getRingerMode();
        }

        public static boolean isWifiEnble(Context context) {
            WifiManager wManager = (WifiManager) context
                    .getSystemService(Context.WIFI_SERVICE);
            return wManager.isWifiEnabled();
        }

        /**
         * 设置飞行模式是否开启
         *
         * @param enable  true false
         */
        public static void setAirPlaneMode(Context context, boolean enable) {
            // The setting is written first, then ACTION_AIRPLANE_MODE_CHANGED is broadcast with a
            // state extra that equals the new value, so receivers see the change.
            setAirplaneMode(context, enable ? 1 : 0);

            // Post the intent
            Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
            intent.putExtra("state", enable);
            context.sendBroadcast(intent);

        }

        /**
         * Instance method, unlike the others here. It flips the current airplane state, writing 0
         * if it was on and 1 if it was off, broadcasts the new state, and returns true in every
         * case.
         */
        public boolean run(Context context) {
            boolean isEnabled = isAirplaneModeOn(context);

            setAirplaneMode(context, isEnabled ? 0 : 1);

            // Post the intent
            Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
            intent.putExtra("state", !isEnabled);
            context.sendBroadcast(intent);

            return true;
        }

        public static boolean isAirplaneModeOn(Context context) {
            // Picks the settings table by API level: System before API 17, Global from then on. A
            // missing key reads as 0, meaning off.
            return API < Build.VERSION_CODES.JELLY_BEAN_MR1 ? Settings.System.getInt(context.getContentResolver(),
                    Settings.System.AIRPLANE_MODE_ON, 0) != 0 : Settings.Global.getInt(
                    context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
        }

        /**
         * The value is stored as given; the callers here pass 1 for on and 0 for off.
         */
        public static void setAirplaneMode(Context context, int airplaneMode) {
            if (API < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                Settings.System.putInt(context.getContentResolver(),
                        Settings.System.AIRPLANE_MODE_ON, airplaneMode);
            } else {
                Settings.Global.putInt(context.getContentResolver(),
                        Settings.Global.AIRPLANE_MODE_ON, airplaneMode);
            }
        }

        /**
         * 设置方向旋转状态
         *
         * @param enable  true：开启了方向感应自动旋转屏幕 false：关闭了方向感应自动选择屏幕
         */
        public static void setAutoOrientationEnabled(Context context, boolean enable) {
            // Writes 1 or 0, which is what isAutoOrientaitonEnable reads back.
            Settings.System.putInt(context.getContentResolver(),
                    Settings.System.ACCELEROMETER_ROTATION, enable ? 1 : 0);
        }

        /**
         * 获取蓝牙是否打开
         *
         * @return true/false
         */
        public static boolean getBluetooth() {
            BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();
            return mAdapter.isEnabled();

        }

        /**
         * 设置蓝牙开关
         */
        public static boolean setBluetooth(boolean enable) {

            // Asks the adapter for a change only when the current and requested states differ. It
            // returns the result of enable or disable, or true when the adapter is already in the
            // requested state.
            BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();
            boolean enabled = mAdapter.isEnabled();
            if (enable && !enabled) {
                return mAdapter.enable();
            } else if (!enable && enabled) {
                return mAdapter.disable();
            } else {
                return true;
            }
        }

        /**
         * 设置亮度,范围是【0-255】
         */
        public static void setBrightness(final Context context, final int brightness) {
            // The work below runs when the static handler processes this message. It writes the
            // system brightness, then applies it to a window.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            Settings.System.putInt(context.getContentResolver(),
                                    Settings.System.SCREEN_BRIGHTNESS, brightness);

                            // An Activity gets the value on its own window. Otherwise the Locker
                            // overlay's layout params are updated; when no Locker instance exists,
                            // only the system setting is written.
                            if (context != null && context instanceof Activity) {
                                Window window = ((Activity) context).getWindow();
                                WindowManager.LayoutParams localLayoutParams = window.getAttributes();
                                // Window brightness is a fraction from 0 to 1, so the 0..255 value
                                // is divided by 255: 128 gives about 0.502 and 255 gives 1.0.
                                localLayoutParams.screenBrightness = (float) brightness / 255.0F;
                                window.setAttributes(localLayoutParams);

                            } else {
                                if (Locker.getInsntance() == null)
                                    return;
                                WindowManager.LayoutParams mWindowLayoutParams = Locker.getInsntance().getWindowLayoutParams();
                                if (mWindowLayoutParams != null) {
                                    mWindowLayoutParams.screenBrightness = (float) brightness / 255.0F;
                                    Locker.getInsntance().updateLayoutParam(mWindowLayoutParams);
                                }
                            }
                        }
                    }).run();

                }
            });
        }

        /**
         * 更新铃声模式
         */
        public static void updateRingerMode(Context context, int ringerMode) {
            AudioManager audioMgr = (AudioManager) context
                    .getSystemService(Context.AUDIO_SERVICE);
            // Expects one of the AudioManager RINGER_MODE_* constants, such as a value returned by
            // getRingMode.
            audioMgr.setRingerMode(ringerMode);
        }

        /**
         * 设置 Wifi 是否开启
         */
        public static void toggleWiFi(Context context, boolean enable) {
            WifiManager wmMgr = (WifiManager) context
                    .getSystemService(Context.WIFI_SERVICE);

            // setWifiEnabled is called only when the current state differs from the requested one;
            // a matching state leaves Wi-Fi untouched.
            if (enable && !wmMgr.isWifiEnabled()) {
                wmMgr.setWifiEnabled(true);
            } else if (!enable && wmMgr.isWifiEnabled()) {
                wmMgr.setWifiEnabled(false);
            }
        }
    }


}

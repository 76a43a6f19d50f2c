/*
 * Caches the app's lock screen, security, colour and background settings from the default
 * SharedPreferences in one lazily created shared instance. The constructor works out two device
 * facts, whether the app has been updated since install and whether fingerprint can be used, then
 * calls reloadPref, which reads every cached key using the current field values as fallbacks.
 * Getters return the cached fields, and each setter updates its field and writes the key
 * synchronously with commit. The lock pattern is the exception: it is never cached and goes
 * straight to and from storage. The two background setters also hand the new value to
 * ImageHelper.loadCache.
 */
package com.jalrilio.neon3d.neon.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.jalrilio.neon3d.neon.R;

public class PreferencesHelper implements PrefConstants
{

    /**
     * Backs every setter; commit() writes to storage on the calling thread before it returns.
     */
    private SharedPreferences mPref;
    /**
     * These initial values are only fallbacks for keys that are absent on the first reloadPref;
     * later reloads fall back to whatever is cached at that moment, so a key removed from storage
     * keeps its cached value.
     */
    private boolean isLockEnabled = false;
    private boolean isEmergencyEnabled = true;
    private boolean isCustomStatusBar = true;
    private boolean isStatusBarVisible = true;
    private boolean is24 = true;
    private boolean isSound = true;
    private boolean isVibrate = true;
    private boolean isCustomText = true;
    private boolean isRandomLock = false;
    private boolean isAutoTheme = true;
    private boolean isNotification = false;
    private int timeTextColor = 0xFFFFFFFF;
    private int dateTextColor = 0xFFFFFFFF;
    private int statusTextColor = 0xFFFFFFFF;
    private int lockTextColor = 0xFFFFFFFF;
    private int passcodeThemeColor = 0xFFFFFFFF;
    private String lockScreenText = "My Locker";
    private String bg_path = null;
    private String formatName = "EEEE, MMMM dd";
    private String lockSlider = "slide to unlock";
    private int bgId = 0;
    private int animSpeed = 1;
    private int statusBarBgColor = 0XFF000000;
    private String pinPassword = "";
    private Context context;
    /**
     * Holds the first instance created; every later getInstance call shares it and its context.
     */
    private static PreferencesHelper _instance = null;
    private boolean isUpgrade = false;
    private boolean hasFingerPrint = false;
    /**
     * Package-private; -1 means no secured lock, and any value of 0 or more makes
     * isSecuredLockEnabled true.
     */
    int lockStyle = -1;
    private boolean lockHomeKey = false;
    private boolean userFingerprint = false;

    private PreferencesHelper(Context context)
    {
        mPref = PreferenceManager.getDefaultSharedPreferences(context);
        this.context = context;
        try
        {
            // A failed lookup leaves isUpgrade false.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // True only when the app has been updated after its first install; reloadPref uses it
            // as the default for home key locking.
            isUpgrade = packageInfo.firstInstallTime < packageInfo.lastUpdateTime;
        }
        catch (Exception ex)
        {
        }
        // Must be set before reloadPref, which uses it as the default for pref_use_fingerprint.
        hasFingerPrint = FingerPrintManager.canUseFingerprint(context);
        // Replaces the "My Locker" field value, so the resource string becomes the fallback for
        // pref_lock_screen_text.
        lockScreenText = context.getString(R.string.app_title);
        // Runs last because it reads isUpgrade, hasFingerPrint and lockScreenText as defaults.
        reloadPref();
    }

    public static PreferencesHelper getInstance(Context context)
    {
        if (_instance == null)
        {
            // Only the application context is stored, so whichever context the caller passes, the
            // instance keeps the application's.
            _instance = new PreferencesHelper(context.getApplicationContext());
        }
        return _instance;
    }

    public void reloadPref()
    {
        // With no stored choice, fingerprint use follows whether the device can use it.
        userFingerprint = mPref.getBoolean("pref_use_fingerprint", hasFingerPrint);
        isLockEnabled = mPref.getBoolean("pref_lock", isLockEnabled);
        boolean pinLockScreen = mPref.getBoolean("pref_pin_lock_screen", false);
        // Gives -1 (no secured lock) when the key has never been written.
        lockStyle = mPref.getInt("pref_sec_lock_style", -1);
        // migrate the old PIN-only flag to the lock style setting
        if (pinLockScreen)
        {
            // Example: a stored pref_pin_lock_screen of true gives lockStyle 0, and setLockStyle
            // also writes false to that flag, so the migration runs on one reload only.
            lockStyle = 0;
            setLockStyle(0);
        }
        isEmergencyEnabled = mPref.getBoolean("pref_emergency_exit", isEmergencyEnabled);
        // With no stored choice, home key locking is on for updated installs and off for fresh
        // ones.
        lockHomeKey = mPref.getBoolean("pref_lock_homekey", isUpgrade);
        isCustomStatusBar = mPref.getBoolean("pref_custom_status_bar", isCustomStatusBar);
        isStatusBarVisible = mPref.getBoolean("pref_show_status_bar", isStatusBarVisible);
        isRandomLock = mPref.getBoolean("pref_isRandomLock", isRandomLock);
        is24 = mPref.getBoolean("pref_format", is24);
        formatName = mPref.getString("pref_dateFormat", formatName);
        bgId = mPref.getInt("pref_bg", bgId);
        animSpeed = mPref.getInt("pref_auto_theme_color_speed", animSpeed);
        passcodeThemeColor = mPref.getInt("pref_passcodeThemeColor", passcodeThemeColor);
        statusBarBgColor = mPref.getInt("pref_status_bg_color", statusBarBgColor);
        lockScreenText = mPref.getString("pref_lock_screen_text", lockScreenText);
        isCustomText = mPref.getBoolean("pref_key_status", isCustomText);
        timeTextColor = mPref.getInt("pref_timeTextColor", timeTextColor);
        dateTextColor = mPref.getInt("pref_dateTextColor", dateTextColor);
        lockTextColor = mPref.getInt("pref_lockTextColor", lockTextColor);
        statusTextColor = mPref.getInt("pref_statusTextColor", statusTextColor);
        isAutoTheme = mPref.getBoolean("pref_auto_theme_color", isAutoTheme);
        isNotification = mPref.getBoolean("pref_show_notification", isNotification);
        bg_path = mPref.getString("pref_bg_path", bg_path);
        lockSlider = mPref.getString("pref_lock_slider", lockSlider);
        pinPassword = mPref.getString("pref_passcode", pinPassword);
        isSound = mPref.getBoolean("pref_sound", isSound);
        isVibrate = mPref.getBoolean("pref_vibrate", isVibrate);
    }

    public void setSlideText(String text)
    {
        lockSlider = text;
        mPref.edit().putString("pref_lock_slider", text).commit();
    }

    public String getSliderLock()
    {
        return lockSlider;
    }

    public boolean isLockEnabled()
    {
        // On API 23 and later the lock counts as enabled only when the stored flag is true and
        // Settings.System.canWrite reports the write-settings permission. Example: flag true but
        // permission not granted gives false. Below API 23 the stored flag alone decides.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if (isLockEnabled && Settings.System.canWrite(context))
            {
                return true;
            }
        }
        else
        {
            return isLockEnabled;
        }

        return false;
    }

    public boolean isSound()
    {
        return isSound;
    }

    public boolean isVibrate()
    {
        return isVibrate;
    }

    public void setVibrate(boolean isEnabled)
    {
        this.isVibrate = isEnabled;
        mPref.edit().putBoolean("pref_vibrate", isEnabled).commit();
    }

    public void setSound(boolean isEnabled)
    {
        this.isSound = isEnabled;
        mPref.edit().putBoolean("pref_sound", isEnabled).commit();
    }

    public void setNotification(boolean isEnabled)
    {
        this.isNotification = isEnabled;
        mPref.edit().putBoolean("pref_show_notification", isEnabled).commit();
    }

    public void setLockEnabled(boolean isEnabled)
    {
        this.isLockEnabled = isEnabled;
        mPref.edit().putBoolean("pref_lock", isEnabled).commit();
    }

    public boolean isSecuredLockEnabled()
    {
        // Style 0, set by the PIN migration, also counts as secured.
        return lockStyle >= 0;
    }

    public int getLockStyle()
    {
        return lockStyle;
    }

    public void setLockStyle(int style)
    {
        lockStyle = style;
        // Clears the legacy PIN flag in the same commit so a later reloadPref does not override
        // the chosen style.
        mPref.edit().putInt("pref_sec_lock_style", style).putBoolean("pref_pin_lock_screen", false).commit();
    }

    public boolean canLockHomeKey()
    {
        return lockHomeKey;
    }

    public void setCanLockHomeKey(boolean isEnabled)
    {
        this.lockHomeKey = isEnabled;
        mPref.edit().putBoolean("pref_lock_homekey", isEnabled).commit();
    }

    public boolean isEmergencyEnabled()
    {
        return isEmergencyEnabled;
    }

    public void setEmergencyEnabled(boolean isEnabled)
    {
        this.isEmergencyEnabled = isEnabled;
        mPref.edit().putBoolean("pref_emergency_exit", isEnabled).commit();
    }

    public boolean isCustomStatus()
    {
        return isCustomStatusBar;
    }

    public void setCustomStatus(boolean isEnabled)
    {
        this.isCustomStatusBar = isEnabled;
        mPref.edit().putBoolean("pref_custom_status_bar", isEnabled).commit();
    }

    public boolean isStatusBarVisible()
    {
        return isStatusBarVisible;
    }

    public void setStatusVisible(boolean isEnabled)
    {
        this.isStatusBarVisible = isEnabled;
        mPref.edit().putBoolean("pref_show_status_bar", isEnabled).commit();
    }

    public boolean isIs24()
    {
        return is24;
    }

    public void setIs24(boolean isEnabled)
    {
        is24 = isEnabled;
        mPref.edit().putBoolean("pref_format", isEnabled).commit();
    }

    public String getFormatName()
    {
        return formatName;
    }

    public void setFormatName(String formatName)
    {
        this.formatName = formatName;
        mPref.edit().putString("pref_dateFormat", formatName).commit();
    }

    public int getBgId()
    {
        return bgId;
    }

    public void setStatusColor(int color)
    {
        this.statusBarBgColor = color;
        mPref.edit().putInt("pref_status_bg_color", color).commit();
    }

    public int getStatusBgColor()
    {
        return statusBarBgColor;
    }

    public void setPasscodeThemeColor(int color)
    {
        this.passcodeThemeColor = color;
        mPref.edit().putInt("pref_passcodeThemeColor", color).commit();
    }

    public int getPasscodeThemeColor()
    {
        return passcodeThemeColor;
    }

    public void setBgId(int bgId)
    {
        this.bgId = bgId;
        // Picking a built-in background drops any custom image path.
        this.bg_path = null;
        // Passing null to putString removes pref_bg_path, so after a reload bg_path falls back to
        // its cached value, which is null here.
        mPref.edit().putInt("pref_bg", bgId).putString("pref_bg_path", null).commit();
        // Called after the commit, with the new id.
        ImageHelper.loadCache(context, bgId);
    }

    public int getAnimSpeed()
    {
        return animSpeed;
    }

    public void setAnimSpeed(int animSpeed)
    {
        this.animSpeed = animSpeed;
        mPref.edit().putInt("pref_auto_theme_color_speed", animSpeed).commit();
    }

    public String getBgIdPath()
    {
        return bg_path;
    }

    public void setBgPath(String bg_path)
    {
        // bgId is left unchanged; both the id and the path stay stored.
        this.bg_path = bg_path;
        mPref.edit().putString("pref_bg_path", bg_path).commit();
        // Called after the commit, with the new path.
        ImageHelper.loadCache(context, bg_path);
    }

    public boolean isCustomText()
    {
        return isCustomText;
    }

    public void setCustomTextEnable(boolean isEnabled)
    {
        this.isCustomText = isEnabled;
        mPref.edit().putBoolean("pref_key_status", isEnabled).commit();
    }

    public String getLockScreenText()
    {
        return lockScreenText;
    }

    public void setCustomText(String lockScreenText)
    {
        this.lockScreenText = lockScreenText;
        mPref.edit().putString("pref_lock_screen_text", lockScreenText).commit();
    }

    public int getTimeTextColor()
    {
        return timeTextColor;
    }

    public int getDateTextColor()
    {
        return dateTextColor;
    }

    public int getStatusTextColor()
    {
        return statusTextColor;
    }

    public void setDateTextColor(int color)
    {
        this.dateTextColor = color;
        mPref.edit().putInt("pref_dateTextColor", color).commit();
    }

    public void setTimeTextColor(int color)
    {
        this.timeTextColor = color;
        mPref.edit().putInt("pref_timeTextColor", color).commit();
    }

    public void setStatusTextColor(int color)
    {
        this.statusTextColor = color;
        mPref.edit().putInt("pref_statusTextColor", color).commit();
    }

    public int getLockTextColor()
    {
        return lockTextColor;
    }

    public void setLockTextColor(int lockTextColor)
    {
        this.lockTextColor = lockTextColor;
        mPref.edit().putInt("pref_lockTextColor", lockTextColor).commit();
    }

    public boolean isAutoColor()
    {
        return isAutoTheme;
    }

    public void setAutoColor(boolean isEnabled)
    {
        this.isAutoTheme = isEnabled;
        mPref.edit().putBoolean("pref_auto_theme_color", isEnabled).commit();
    }

    public boolean isRandomLock()
    {
        return isRandomLock;
    }

    public void setRandomLock(boolean isRandomLock)
    {
        this.isRandomLock = isRandomLock;
        mPref.edit().putBoolean("pref_isRandomLock", isRandomLock).commit();
    }

    public String getPinPassword()
    {
        return pinPassword;
    }

    public void setPinPassword(String pinPassword)
    {
        this.pinPassword = pinPassword;
        mPref.edit().putString("pref_passcode", pinPassword).commit();
    }

    public char[] getPattern()
    {
        // Read from storage on each call; returns null when no pattern has been saved.
        String savedPattern = mPref.getString("pref_pattern", null);
        return savedPattern != null ? savedPattern.toCharArray() : null;
    }

    public void setPattern(char[] pattern)
    {
        // A null pattern removes pref_pattern, so getPattern then returns null.
        String patternValue = pattern != null ? new String(pattern) : null;
        mPref.edit().putString("pref_pattern", patternValue).commit();
    }

    public boolean isNotificationEnabled()
    {
        return isNotification;
    }

    /**
     * Returns the stored user choice, not whether the device supports fingerprint.
     */
    public boolean canUserFingerprint()
    {
        return userFingerprint;
    }

    public void setCanUserFingerprint(boolean isEnabled)
    {
        this.userFingerprint = isEnabled;
        // Once written, this value replaces the device-capability default on every later
        // reloadPref.
        mPref.edit().putBoolean("pref_use_fingerprint", isEnabled).commit();
    }

    /**
     * Returns false whatever is stored; no preference key is consulted.
     */
    public boolean isPatternHidden() {
        return false;
    }
}

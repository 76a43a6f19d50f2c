/*
 * Owns one LockerView and places it either in a full-screen overlay window through WindowManager
 * or inside a ViewGroup, then takes it down on unlock. The constructor records itself in a static
 * field that LockerHelper reads through getInsntance(). LockActivity.started follows whether the
 * lock is up. Hiding keeps the overlay window but lets touches and keys through by switching
 * HIDE_FLAGS in the stored layout params. The remaining methods forward screen and status updates
 * to the view.
 */
package com.jalrilio.neon3d.neon.lockscreen;

import android.app.PendingIntent;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.jalrilio.neon3d.neon.common.LockUtils;
import com.jalrilio.neon3d.neon.common.PreferencesHelper;
import com.jalrilio.neon3d.neon.services.LockActivity;
import com.jalrilio.neon3d.neon.widget.LockerView;

/**
 * The lock screen: a LockerView shown as an overlay window (from LockScreenService or a locked
 * LockActivity) or inside an activity's layout. The last one made is the current instance.
 */
public class Locker implements ILocker {
    // flags that let a hidden overlay pass touches and keys to the app in front
    private static final int HIDE_FLAGS = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
            | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
    /**
     * Each constructor sets it, and unlockScreen on that same instance clears it; it is null when
     * no lock is current.
     */
    private static Locker instance;

    private Context context;
    private IUnlockDelegate delegate;
    private PreferencesHelper appPreference;
    private LockerView lockerView;
    private WindowManager windowManager;
    /**
     * Null until the overlay form of initLocker runs; showHide touches window flags only when it
     * is set.
     */
    private WindowManager.LayoutParams windowLayoutParams;
    private PendingIntent pendingIntent;

    public Locker(Context context, IUnlockDelegate delegate) {
        instance = this;
        this.context = context;
        this.delegate = delegate;
        appPreference = PreferencesHelper.getInstance(context);
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        lockerView = LockerView.fromXml(context);
        lockerView.openLayout();
    }

    public static Locker getInsntance() {
        return instance;
    }

    /** Shows the lock as a full-screen overlay window; if it is already added, shows it again. */
    public void initLocker(WindowManager manager) {
        // A view that already has a parent is not added again, because adding a view that is
        // already attached throws; it is only made visible again.
        if (lockerView.getParent() != null) {
            showHide(true);
            return;
        }
        windowManager = manager;
        // The overlay type changes at Android O, where apps may no longer use TYPE_SYSTEM_ERROR
        // and must use TYPE_APPLICATION_OVERLAY.
        windowLayoutParams = new WindowManager.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
                LockUtils.API >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        : WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_FULLSCREEN,
                PixelFormat.TRANSLUCENT);
        windowManager.addView(lockerView, windowLayoutParams);
        LockActivity.started = true;
    }

    /** Shows the lock inside an activity's layout. */
    public void initLocker(ViewGroup parent) {
        // This path sets no window params, so for a Locker placed only this way, showHide only
        // toggles the view.
        parent.addView(lockerView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        LockActivity.started = true;
    }

    public void showHide(boolean show) {
        lockerView.show(show);
        LockActivity.started = show;
        if (windowLayoutParams != null) {
            // Showing clears FLAG_NOT_FOCUSABLE and FLAG_NOT_TOUCHABLE with & ~, and hiding sets
            // them with |; all other flags keep their values.
            windowLayoutParams.flags = show ? windowLayoutParams.flags & ~HIDE_FLAGS
                    : windowLayoutParams.flags | HIDE_FLAGS;
            updateLayoutParam(windowLayoutParams);
        }
    }

    public WindowManager getWindowManager() {
        return windowManager;
    }

    public WindowManager.LayoutParams getWindowLayoutParams() {
        return windowLayoutParams;
    }

    public void updateLayoutParam(WindowManager.LayoutParams params) {
        windowLayoutParams = params;
        // Only a view added through WindowManager has a parent that is not a ViewGroup (the
        // window's root), so views placed in a layout never reach updateViewLayout; with no
        // parent, the params are only stored.
        if (lockerView.getParent() != null && !(lockerView.getParent() instanceof ViewGroup)) {
            windowManager.updateViewLayout(lockerView, params);
        }
    }

    public LockerView getLockerView() {
        return lockerView;
    }

    public void screenOn() {
        lockerView.start();
    }

    public void resetScreen() {
        lockerView.stop();
        lockerView.reset();
    }

    public void updateBlur(float offset) {
        lockerView.valueBlur(offset);
    }

    public void updateBluetooth(boolean enabled) {
        lockerView.updateBluetooth(enabled);
    }

    public void updateSilent(boolean silent) {
        lockerView.updateSilent(silent);
    }

    public void updateAutoRotation(boolean enabled) {
        lockerView.updateRotate(enabled);
    }

    public boolean isUnProtected() {
        return !appPreference.isSecuredLockEnabled();
    }

    @Override
    public PreferencesHelper getPreferenceHelper() {
        return appPreference;
    }

    /** Kept until unlock, then sent: the notification tapped on the lock screen. */
    @Override
    public void setPendingIntent(PendingIntent intent) {
        pendingIntent = intent;
    }

    @Override
    public void reset() {
        lockerView.reset();
    }

    /**
     * Removes the lock and what it registered. The first call after showing plays the sound and
     * sends the kept intent; notify tells the delegate, which ends the service or activity.
     */
    @Override
    public void unlockScreen(boolean notify) {
        // Unregistering and clearing the current instance run on every call, even when the view is
        // already detached.
        lockerView.unRegister();
        if (instance == this) {
            instance = null;
        }
        // A repeat call, or one made before placement, stops here, so the sound, the kept intent
        // and the delegate fire once per showing.
        if (lockerView.getParent() == null) {
            return;
        }
        if (lockerView.getParent() instanceof ViewGroup) {
            ((ViewGroup) lockerView.getParent()).removeView(lockerView);
        } else {
            windowManager.removeView(lockerView);
        }
        LockActivity.started = false;
        if (appPreference.isSound()) {
            LockUtils.DeviceUtil.playSound(context);
        }
        if (pendingIntent != null) {
            // A cancelled intent is ignored, and the field is cleared in either case so the intent
            // is not sent on a later unlock.
            try {
                pendingIntent.send();
            } catch (PendingIntent.CanceledException e) {
            }
            pendingIntent = null;
        }
        if (notify) {
            delegate.onUnlock();
        }
    }
}

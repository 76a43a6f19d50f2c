/*
 * Registers one receiver for battery, connectivity, time, bluetooth and ringer broadcasts, plus a
 * telephony signal listener when the delegate shows a status bar, and routes each event. Battery,
 * network, time and signal updates go to the ILockerDelegate. Bluetooth and ringer changes go to
 * Locker's current instance and are skipped when there is none. registerReceiver and
 * unregisterReceiver must come in pairs; unregistering also stops and clears the signal listener,
 * so a later register can start a new one.
 */
package com.jalrilio.neon3d.neon.lockscreen;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import androidx.core.content.ContextCompat;

/**
 * Watches what the lock screen's status bar and clock show (battery, network, time, signal,
 * bluetooth, ringer mode) and reports it to its delegate, or to the current Locker.
 */
public class LockerHelper {

    public interface ILockerDelegate {
        void onBatteryUpdate(int plugType, int levelPercent);

        void onNetworkChange();

        void onTimeUpdate();

        void onSignalStrenghtChange(int signal, int simState);

        boolean isStatusEnabled();
    }

    private Context mContext;
    private ILockerDelegate mDelegate;
    private TelephonyManager mTelephonyManager;
    /**
     * Non-null only between a register that started signal updates and the next unregister.
     */
    private PhoneStateListener mPhoneListener;

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                // Turns level and scale into a percentage, with integer division rounding down:
                // level 37 of scale 50 gives 37 * 100 / 50 = 74. A scale of 0 or below passes the
                // raw level instead of dividing by it.
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                mDelegate.onBatteryUpdate(intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0),
                        scale > 0 ? level * 100 / scale : level);
            } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                mDelegate.onNetworkChange();
            } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                if (Locker.getInsntance() != null) {
                    // Bluetooth counts as enabled only in STATE_ON; turning on, turning off and a
                    // missing extra all count as off.
                    Locker.getInsntance().updateBluetooth(intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                            BluetoothAdapter.STATE_OFF) == BluetoothAdapter.STATE_ON);
                }
            } else if (AudioManager.RINGER_MODE_CHANGED_ACTION.equals(action)) {
                if (Locker.getInsntance() != null) {
                    // Only RINGER_MODE_SILENT counts as silent; vibrate, and a missing extra that
                    // defaults to normal, do not.
                    Locker.getInsntance().updateSilent(intent.getIntExtra(AudioManager.EXTRA_RINGER_MODE,
                            AudioManager.RINGER_MODE_NORMAL) == AudioManager.RINGER_MODE_SILENT);
                }
            } else {
                // The remaining actions in the filter are the time tick, time set and time-zone
                // change, and each of them refreshes the clock.
                mDelegate.onTimeUpdate();
            }
        }
    };

    public LockerHelper(Context context, ILockerDelegate delegate) {
        mContext = context;
        mDelegate = delegate;
        mTelephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    public TelephonyManager getTelephonyManager() {
        return mTelephonyManager;
    }

    public void registerReceiver() {
        IntentFilter filter = new IntentFilter();
        // ACTION_BATTERY_CHANGED is sticky, so the last battery state is delivered as soon as the
        // receiver is registered.
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // ACTION_TIME_TICK arrives once a minute and is sent only to receivers registered in code,
        // as this one is.
        filter.addAction(Intent.ACTION_TIME_TICK);
        filter.addAction(Intent.ACTION_TIME_CHANGED);
        filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(AudioManager.RINGER_MODE_CHANGED_ACTION);
        // system broadcasts still reach a receiver that is not exported
        ContextCompat.registerReceiver(mContext, mReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        // the signal is shown only by the custom status bar
        if (mDelegate.isStatusEnabled() && mTelephonyManager != null) {
            // SIM state is read at each update, so both values arrive together; a level of 3
            // reports 75.
            mPhoneListener = new PhoneStateListener() {
                @Override
                public void onSignalStrengthsChanged(SignalStrength signalStrength) {
                    // level 0..4 as 0..100
                    mDelegate.onSignalStrenghtChange(signalStrength.getLevel() * 25,
                            mTelephonyManager.getSimState());
                }
            };
            mTelephonyManager.listen(mPhoneListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
        }
    }

    public void unregisterReceiver() {
        mContext.unregisterReceiver(mReceiver);
        // Null when signal listening never started, such as without a status bar or a telephony
        // service.
        if (mPhoneListener != null) {
            mTelephonyManager.listen(mPhoneListener, PhoneStateListener.LISTEN_NONE);
            mPhoneListener = null;
        }
    }
}

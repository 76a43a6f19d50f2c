/*
 * A foreground service that watches screen and call state and shows the app's lock screen when the
 * screen turns off. onCreate disables the system keyguard, subscribes to call-state changes when
 * READ_PHONE_STATE is granted, registers a receiver for screen on/off and the enable/disable
 * actions, schedules a periodic job and enters the foreground. The receiver and PhoneListener
 * share the enabled and isOnCall flags. A screen-off locks only while enabled and with no call
 * ringing or active, and incoming calls hide the lock. onDestroy undoes these registrations and
 * restores the keyguard.
 */
package com.jalrilio.neon3d.neon.services;

import android.Manifest;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.jalrilio.neon3d.neon.R;
import com.jalrilio.neon3d.neon.common.LockUtils;

public class ScreenRecieverService extends Service {
    /**
     * Actions sent within the app to toggle locking. LOCK_DISABLE also stops the service.
     */
    public static final String LOCK_ENABLE = "com.lock.ENABLE";
    public static final String LOCK_DISABLE = "com.lock.DISABLE";
    private TelephonyManager tm;
    private PhoneListener listener;
    /**
     * A static lock, so call-state callbacks run onCall one at a time.
     */
    private static Object mObject = new Object();

    private BroadcastReceiver broadcastReceiver;
    private KeyguardManager mKeyguardManager;
    private KeyguardManager.KeyguardLock mLock;
    /**
     * Set by LOCK_ENABLE and cleared by LOCK_DISABLE. It is read only on screen-off.
     */
    private boolean enabled = true;
    /**
     * True from RINGING until IDLE. OFFHOOK leaves it unchanged, so init also checks getCallState
     * to catch outgoing calls.
     */
    private boolean isOnCall = false;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        mKeyguardManager = (KeyguardManager)getSystemService(KEYGUARD_SERVICE);
        // The system keyguard stays disabled for the service's lifetime and is re-enabled in
        // onDestroy, so the app's own lock screen takes its place.
        mLock = mKeyguardManager.newKeyguardLock("keyguard");
        mLock.disableKeyguard();

        tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        listener = new PhoneListener();
        try {
            // Without READ_PHONE_STATE no listener is registered, and isOnCall then stays false.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED) {
                tm.listen(listener, PhoneStateListener.LISTEN_CALL_STATE);
            }
        } catch (Exception e) {
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(LOCK_ENABLE);
        filter.addAction(LOCK_DISABLE);

        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                if (action.equals(LOCK_ENABLE)) {
                    enabled = true;
                    return;
                }

                if (action.equals(LOCK_DISABLE)) {
                    enabled = false;
                    stopSelf();
                    return;
                }

                // Screen-on is passed on to the app as "locker.poweron", limited to this package
                // by setPackage.
                if (action.equals(Intent.ACTION_SCREEN_ON)) {
                    ScreenRecieverService.this.sendBroadcast(
                        new Intent("locker.poweron").setPackage(context.getPackageName()));
                }

                if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                    if (!enabled) {
                        return;
                    }

                    init(context);
                }
            }
        };
        // RECEIVER_NOT_EXPORTED keeps other apps from sending LOCK_ENABLE or LOCK_DISABLE. Screen
        // on/off are system broadcasts and still arrive.
        ContextCompat.registerReceiver(this, broadcastReceiver, filter,
            ContextCompat.RECEIVER_NOT_EXPORTED);

        schedule();
        // Runs within onCreate because a service started with startForegroundService must call
        // startForeground soon after starting.
        notification();
    }

    /**
     * Every branch posts under id 1220, so each call replaces the same ongoing notification.
     * Releases before JELLY_BEAN_MR2 get an empty Notification, releases from there up to N get a
     * minimum-priority compat notification, and from N_MR1 the choice depends on LockUtils.API.
     */
    private void notification() {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    startForeground(1220, new Notification());
                } else {

                    NotificationCompat.Builder builder = new NotificationCompat.Builder(this).setSmallIcon(
                        R.drawable.ic_launcher)
                        .setContentTitle(getString(R.string.app_name))
                        .setContentText("LockScreen is protecting your phone")
                        .setPriority(
                            NotificationCompat.PRIORITY_MIN);

                    startForeground(1220, builder.build());
                }
            } else {
                if (LockUtils.API >= Build.VERSION_CODES.O) {
                    String id = LockScreenService.getChannelId(this,
                        "forground",
                        "Protecting your privacy");
                    final Notification.Builder builder = new Notification.Builder(this,id);
                    builder.setSmallIcon(R.drawable.ic_lock);
                    builder.setLargeIcon(BitmapFactory.decodeResource(getResources(),
                        R.drawable.ic_launcher));
                    builder.setContentTitle("Status:Protected");
                    builder.setContentText("Protecting your privacy");
                    builder.setShowWhen(false);
                    builder.setOngoing(true);
                    builder.setContentIntent(null);

                    startForeground(1220, builder.build());
                } else {
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(this).setSmallIcon(
                        R.drawable.ic_launcher)
                        .setContentTitle(getString(R.string.app_name))
                        .setContentText("LockScreen is protecting your phone")
                        .setPriority(
                            NotificationCompat.PRIORITY_MIN);
                    startForeground(1220, builder.build());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Registers job id 1 for JobSchedulerService. Scheduling with an existing id replaces that
     * job, so repeated onCreate calls keep a single job. The 90 s period (30000 * 3 ms) is
     * replaced from Nougat by the platform's minimum period and flex. setPersisted keeps the job
     * across reboots.
     */
    public void schedule() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            JobScheduler jobScheduler;

            final JobInfo.Builder builder = new JobInfo.Builder(1,
                new ComponentName(ScreenRecieverService.this.getApplication(),
                    JobSchedulerService.class));
            builder.setPeriodic(30000 * 3);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                builder.setPeriodic(JobInfo.getMinPeriodMillis(), JobInfo.getMinFlexMillis());
            }

            builder.setRequiresCharging(false);

            builder.setPersisted(true);

            // No network required.
            builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_NONE);
            builder.setRequiresDeviceIdle(false);

            // Schedule the job!
            jobScheduler = (JobScheduler)this.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            try {
                jobScheduler.schedule(builder.build());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Locks only when no incoming call has been seen and no call is off-hook. If
     * LockActivity.started is not set, it starts LockActivity; otherwise it notifies the app with
     * "locker.poweroff".
     */
    private void init(Context context) {
        if (!isOnCall && tm.getCallState() != TelephonyManager.CALL_STATE_OFFHOOK) {
            if (!LockActivity.started) {
                LockActivity.startLock(getApplicationContext(), false);
            } else {
                ScreenRecieverService.this.sendBroadcast(
                    new Intent("locker.poweroff").setPackage(context.getPackageName()));
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // START_STICKY asks the system to recreate the service after killing it.
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (broadcastReceiver != null) {
            unregisterReceiver(broadcastReceiver);
            broadcastReceiver = null;
        }

        if (mLock != null) {
            mLock.reenableKeyguard();
        }
        // Unregisters call-state callbacks so the listener no longer drives this destroyed
        // instance.
        tm.listen(listener, PhoneStateListener.LISTEN_NONE);

        super.onDestroy();
    }

    /**
     * Returns true when a service of cls appears in the running-services list. Otherwise it tries
     * to start that service and returns false whether or not the start succeeds; start failures
     * are ignored.
     */
    boolean checkAndStartService(Class<?> cls) {
        final ActivityManager manager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(
            Integer.MAX_VALUE)) {
            if (cls.getName().equals(service.service.getClassName())) {
                return true;
            }
        }

        try {
            startService(new Intent(ScreenRecieverService.this, cls));
        } catch (Exception e) {
        }

        return false;
    }

    /**
     * RINGING sets isOnCall and hides the lock via "locker.hide". IDLE sends "locker.show" only if
     * a ringing call was seen, so the end of an outgoing call sends nothing. OFFHOOK falls to
     * default and keeps the flag as it is.
     */
    private void onCall(int state) {
        switch (state) {
            case TelephonyManager.CALL_STATE_IDLE:
                if (isOnCall) {
                    sendBroadcast(new Intent("locker.show").setPackage(getPackageName()));
                }
                isOnCall = false;
                break;
            case TelephonyManager.CALL_STATE_RINGING:
                isOnCall = true;
                sendBroadcast(new Intent("locker.hide").setPackage(getPackageName()));
                break;
            default:
                break;
        }
    }

    class PhoneListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String number) {
            super.onCallStateChanged(state, number);
            synchronized (mObject) {
                onCall(state);
            }

        }
    }
}

/*
 * Service that shows the Locker as an overlay window through the WindowManager; startLock picks it
 * over LockActivity when fingerprint is not in use. It listens to the same "locker.*" broadcasts
 * as the activity, except "locker.finish", and checks LockActivity.started before showing or
 * hiding. onStartCommand posts an ongoing notification to run in the foreground and stays sticky
 * while a Locker exists. Unlocking stops the service, and onDestroy broadcasts "locker.finish",
 * removes the notification and releases the view.
 */
package com.jalrilio.neon3d.neon.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;
import android.view.WindowManager;

import com.jalrilio.neon3d.neon.R;
import com.jalrilio.neon3d.neon.common.LockUtils;
import com.jalrilio.neon3d.neon.lockscreen.IUnlockDelegate;
import com.jalrilio.neon3d.neon.lockscreen.Locker;

public class LockScreenService extends Service implements IUnlockDelegate {

    /**
     * Created in onCreate and nulled in onDestroy; the receiver does nothing while it is null.
     */
    private Locker lockView;

    /**
     * Set true once startForeground has been called.
     */
    boolean isForeground=false;
    private BroadcastReceiver broadcastReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("locker.show");
        intentFilter.addAction("locker.hide");
        intentFilter.addAction("locker.poweron");
        intentFilter.addAction("locker.poweroff");
        broadcastReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {

                if(lockView == null){
                    return;
                }
                String act = intent.getAction();
                if(act.equals("locker.show")){
                    if(!LockActivity.started) {
                        lockView.showHide(true);
                    }
                } else if(act.equals("locker.hide")){
                    if(LockActivity.started) {
                        lockView.showHide(false);
                    }
                } else if(act.equals("locker.poweron")){
                    if(lockView!=null)lockView.screenOn();
                } else if(act.equals("locker.poweroff")){
                    if(lockView!=null)lockView.resetScreen();
                }
            }
        };
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(broadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(broadcastReceiver, intentFilter);
        }
        lockView = new Locker(this, this);
        // The overlay is added at creation only when the lock is enabled; if it is disabled,
        // onStartCommand stops the service unless a preview is asked for.
        if(lockView.getPreferenceHelper().isLockEnabled()) {
            lockView.initLocker((WindowManager) getApplicationContext().getSystemService(WINDOW_SERVICE));
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        // From O the notification is always posted, so the service runs in the foreground. Before
        // O it is posted only when lockView.isUnProtected() returns false.
        if(LockUtils.API >= Build.VERSION_CODES.O)
        {
            initNotification();
        } else if(lockView!=null && !lockView.isUnProtected()){
            initNotification();
        }
        // A "preview" extra adds the overlay even with the lock disabled. Example: lock disabled
        // and no extra leads to stopSelf.
        if(intent != null && intent.hasExtra("preview") && lockView != null){
            lockView.initLocker((WindowManager) getApplicationContext().getSystemService(WINDOW_SERVICE));
        }else if(!lockView.getPreferenceHelper().isLockEnabled()){
            stopSelf();
        }
        // START_STICKY asks the system to recreate the service after it is killed. The new start
        // gets a null intent, which the intent check above allows for.
        if(lockView == null){
            stopSelf();
            return START_NOT_STICKY;
        }else {
            return START_STICKY;
        }
    }

    /**
     * Moves the service to the foreground with notification id 257. O and later use a
     * minimum-importance channel; JELLY_BEAN_MR2 to N use PRIORITY_MIN; older versions post
     * nothing.
     */
    private void initNotification() {
        if (LockUtils.API >= Build.VERSION_CODES.O){
            Notification.Builder builder = new Notification.Builder(this,
                    getChannelId(this,"forground","Protecting your privacy"));
            builder.setSmallIcon(R.drawable.ic_lock);
               builder.setLargeIcon(BitmapFactory.decodeResource(getResources(),R.drawable.ic_launcher));
               builder.setContentTitle("Status:Protected");
               builder.setContentText("Protecting your privacy");
               builder.setShowWhen(false);
               builder.setOngoing(true);
            builder.setContentIntent(null);
            startForeground(257, builder.build());
            isForeground = true;
        }else if(LockUtils.API >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            Notification.Builder builder = new Notification.Builder(this);
            // Lollipop and later get the lock icon plus a large launcher icon; older versions use
            // only the launcher icon as the small icon.
            if (LockUtils.API >= Build.VERSION_CODES.LOLLIPOP) {
                builder.setSmallIcon(R.drawable.ic_lock);
                builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher));
            } else {
                builder.setSmallIcon(R.drawable.ic_launcher);
            }
            builder.setContentTitle("Status:Protected");
            builder.setContentText("Protecting your privacy");
            builder.setPriority(Notification.PRIORITY_MIN);
            builder.setShowWhen(false);
            builder.setOngoing(true);
            builder.setContentIntent(null);
            startForeground(257, builder.build());
            isForeground = true;
        }
    }

    @Override
    public void onDestroy() {
        // Clears the shared flag and tells any LockActivity to finish, so no lock screen outlives
        // the service.
        LockActivity.started = false;
        sendBroadcast(new Intent("locker.finish"));
        if(LockUtils.API >= Build.VERSION_CODES.JELLY_BEAN_MR2){//hide notification
            // true also removes the foreground notification.
            stopForeground(true);
        }
        if(lockView != null)
        {
            lockView.unlockScreen(false);
            lockView= null;
        }
        if(broadcastReceiver!=null)
        {
            unregisterReceiver(broadcastReceiver);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started.
        return null;
    }

    @Override
    public void onUnlock() {
        // Called by Locker on unlock; stopping runs onDestroy, which does the cleanup.
        stopSelf();
    }

    /**
     * Creates the channel with minimum importance on first use and returns the id; later calls
     * find the existing channel and leave its settings alone. Needs API 26, which initNotification
     * checks before calling it.
     */
    public static String getChannelId(Context context,String channelId,String channelName){

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        NotificationChannel channel = notificationManager.getNotificationChannel(channelId);
        if (channel==null){
            channel = new NotificationChannel(channelId,channelName, NotificationManager.IMPORTANCE_MIN);
            notificationManager.createNotificationChannel(channel);
        }
        return channelId;
    }
}

/*
 * Mirrors the device's active notifications into the static _notifications map, keyed by
 * notification key (or tag before Lollipop), and announces each change to NotificationView with
 * broadcasts limited to this package. A posted notification passes isBlack and is skipped at
 * minimum priority, otherwise it becomes an NTBean entry. A removal drops the entry and broadcasts
 * its id, package and key. A receiver registered in onCreate lets NotificationView clear one or
 * all notifications, or ask for a resync that empties the map and re-posts every active
 * notification.
 */
package com.jalrilio.neon3d.neon.services;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import com.jalrilio.neon3d.neon.R;
import com.jalrilio.neon3d.neon.lockscreen.NotificationView;

import java.util.ArrayList;
import java.util.HashMap;

public class NotificationsListenerService extends NotificationListenerService {

    private BroadcastReceiver mReceiver;
    /**
     * Extra names for the broadcasts exchanged with NotificationView.
     */
    public static final String EVENT_KEY = "notification_KEY";
    public static final String VIEW_S = "view_small";
    public static final String View_L = "has_large";
    public static final String EVENT_CANCELABLE = "notification_cancelable";
    public static final String EVENT_ID = "notification_ID";
    public static final String EVENT_PACKAGE = "notification_package";
    public static final String EVENT_TIME = "notification_time";
    public static final String PENDING_INTENT = "view_pendingintent";
    /**
     * Static, so it outlives the service instance and other components in the process can read it;
     * a resync clears and rebuilds it.
     */
    public static final HashMap<String, NotificationView.NTBean> _notifications = new HashMap<>();
    public static ArrayList<String> blacklistPackage = new ArrayList<>();


    @Override
    public void onCreate() {
        super.onCreate();
        // Explicit broadcast to RebootReceiver with startLock=true, sent each time the service is
        // created.
        sendBroadcast(new Intent(this.getApplicationContext(), RebootReceiver.class)
                        .putExtra("startLock", true)
                        .setPackage(this.getPackageName()));
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // The filter below admits only three actions, so action is never null here.
                if (action.equals(NotificationView.ACTION_NOTIFICATION_CLEAR_ALL)) {
                    cancelAllNotifications();
                } else if (action.equals(NotificationView.ACTION_NOTIFICATION_CLEAR)) {
                    String key = intent.getStringExtra(EVENT_KEY);
                    // The id defaults to 0 when the extra is absent.
                    int id = intent.getIntExtra(EVENT_ID, 0);
                    String packageName = intent.getStringExtra(EVENT_PACKAGE);
                    // Lollipop and later cancel by key alone. Older versions need package, tag and
                    // id, and there the key extra holds the tag (see onPosted).
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        doRemove(key);
                    }else {
                        doRemove(packageName,key,id);
                    }

                } else if (action.equals(NotificationView.ACTION_NOTIFICATION_SHOW_ALL)) {
                    // Resync: first tell listeners to refresh, then rebuild the map from the
                    // active notifications, using the same filter as onNotificationPosted. Each
                    // rebuilt entry sends its own ADD broadcast. An exception ends the rebuild
                    // quietly, leaving the entries added so far.
                    Intent intent1 = new Intent(NotificationView.ACTION_NOTIFICATION_UPDATE);
                    intent1.setPackage(getPackageName());
                    sendBroadcast(intent1);
                    _notifications.clear();
                    try {
                        StatusBarNotification[] barNotifications = getActiveNotifications();
                        if (barNotifications == null) {
                            return;
                        }
                        for (StatusBarNotification notification : barNotifications) {
                            if (!isBlack(notification)) {
                                onPosted(notification);
                            }
                        }
                    } catch (Exception ignored) {
                    }
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(NotificationView.ACTION_NOTIFICATION_CLEAR);
        intentFilter.addAction(NotificationView.ACTION_NOTIFICATION_SHOW_ALL);
        intentFilter.addAction(NotificationView.ACTION_NOTIFICATION_CLEAR_ALL);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mReceiver, intentFilter);
        }
    }

    /**
     * Filters only system notifications about this app: those from "android" or
     * "com.android.systemui" whose title contains the app name. Example: a systemui notification
     * titled with the app name returns true, while the same title from another package returns
     * false. Below KitKat nothing is filtered, a null sbn is filtered, and any exception counts as
     * not filtered.
     */
    boolean isBlack(StatusBarNotification sbn) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return false;
        }
        if(sbn==null){
            return true;
        }
        boolean blacklisted=false;
        try {
            if (sbn.getPackageName().equals("android") || sbn.getPackageName().equals("com.android.systemui")) {
                String title = sbn.getNotification().extras.getString(Notification.EXTRA_TITLE);
                if(title!=null && title.contains(getResources().getString(R.string.app_name))){
                    blacklisted=true;
                }
            }
        }catch (Exception ignored){}
        return blacklisted;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the receiver registered in onCreate.
        unregisterReceiver(mReceiver);
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        if(!isBlack(sbn))
            onPosted(sbn);
    }

    private void onPosted(StatusBarNotification sbn) {
        Notification sbnNotification = sbn.getNotification();
        // Minimum-priority notifications are never stored or announced; this includes the
        // PRIORITY_MIN notification LockScreenService posts before O.
        if(sbnNotification.priority == Notification.PRIORITY_MIN)
        {
            return;
        }
        Intent intent = new Intent(NotificationView.ACTION_NOTIFICATION_ADD);
        NotificationView.NTBean bean = new NotificationView.NTBean();
        bean.packageName = sbn.getPackageName();
        bean.viewSmall = sbnNotification.contentView;
        // Builder notifications without a custom view leave contentView null on API 24+; the
        // platform builds their standard view.
        if (bean.viewSmall == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            bean.viewSmall = Notification.Builder.recoverBuilder(this, sbnNotification).createContentView();
        }
        bean.hasLarge = sbnNotification.bigContentView != null;
        bean.cancelable = sbn.isClearable();
        // Before Lollipop the tag serves as key and may be null, so untagged notifications share
        // the null map key.
        bean.mKey = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?  sbn.getKey() : sbn.getTag();
        bean.mId = sbn.getId();
        bean.pIntent = sbnNotification.contentIntent;
        intent.putExtra(EVENT_KEY, bean.mKey);
        // A repost with the same key replaces the earlier entry.
        _notifications.put(bean.mKey, bean);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        // Same key choice as onPosted, so the matching map entry is found.
        String key = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?  sbn.getKey() : sbn.getTag();
        Intent intent = new Intent(NotificationView.ACTION_NOTIFICATION_REMOVED);
        intent.putExtra(EVENT_ID, sbn.getId());
        intent.putExtra(EVENT_PACKAGE, sbn.getPackageName());
        intent.putExtra(EVENT_KEY, key);
        intent.setPackage(getPackageName());
        try {
            if (_notifications.containsKey(key)) {
                _notifications.remove(key);
            }
        } catch (Exception ignored) {
        }
        // Broadcast even when the key was never stored, for example for filtered or
        // minimum-priority notifications.
        sendBroadcast(intent);
    }


    /**
     * Pre-Lollipop cancel by package, tag and id; a SecurityException is logged instead of ending
     * the receiver.
     */
    public void doRemove(String packageName, String key, int id) {
        try{
            cancelNotification(packageName,key,id);
        }catch (SecurityException e){
            e.printStackTrace();
        }
    }

    /**
     * Lollipop and later cancel by key; a SecurityException is logged the same way.
     */
    public void doRemove(String key) {
        try{
            cancelNotification(key);
        }catch (SecurityException e){
            e.printStackTrace();
        }
    }

}

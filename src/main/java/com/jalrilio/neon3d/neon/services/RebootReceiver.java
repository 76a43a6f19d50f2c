/*
 * Schedules and shows a daily 9 am lock-screen reminder, and restarts the screen-watching service
 * after boot. onReceive dispatches on the incoming intent. A boot action schedules the alarm,
 * starts the lock activity and starts the service. A "startLock" extra restarts the service only
 * when the lock is enabled in preferences. A "setalarm" extra reschedules the alarm. Anything
 * else, including the extra-less alarm broadcast built in initNotification, posts the reminder,
 * whose text getRandomStatus picks by day of year. The reminder's delete intent carries
 * "setalarm", so dismissing it brings control back here to set the next alarm.
 */
package com.jalrilio.neon3d.neon.services;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;

import com.jalrilio.neon3d.neon.R;
import com.jalrilio.neon3d.neon.common.PreferencesHelper;

import java.util.Calendar;
import java.util.Date;

public class RebootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {

        // QUICKBOOT_POWERON is matched alongside the standard boot action. The null check matters
        // because the alarm and dismiss intents built below are explicit intents with no action;
        // they are handled further down.
        if (intent.getAction() != null && (intent.getAction()
            .equals(Intent.ACTION_BOOT_COMPLETED) || intent.getAction()
            .equals("android.intent.action.QUICKBOOT_POWERON"))) {
            initNotification(context);

            LockActivity.startLock(context, false);

            // From Android O a background start has to use startForegroundService, and the service
            // must then call startForeground itself, which ScreenRecieverService does from
            // onCreate through notification().
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(new Intent(context,
                    ScreenRecieverService.class));
            } else {
                context.startService(new Intent(context, ScreenRecieverService.class));
            }

            // Returning here keeps the boot broadcast from falling through to the extra checks and
            // posting a reminder.
            return;
        }

        // A "startLock" request only restarts the service, and only while PreferencesHelper
        // reports the lock as enabled, so a disabled lock stays off.
        if (intent.getExtras() != null && intent.hasExtra("startLock")) {
            if (PreferencesHelper.getInstance(context).isLockEnabled()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(new Intent(context,
                        ScreenRecieverService.class));
                } else {
                    context.startService(new Intent(context, ScreenRecieverService.class));
                }
            }
            return;
        }

        // Sent by the reminder's delete intent: dismissing the reminder schedules the next one
        // without posting a new notification.
        if (intent.getExtras() != null && intent.hasExtra("setalarm")) {
            initNotification(context);
            return;
        }

        // Reached by the alarm set in initNotification, whose intent carries no action and no
        // extras.
        deliverNotification(context);
    }

    /**
     * Creates the channel only if it does not exist and returns its id.
     * IMPORTANCE_HIGH matches the reminder's PRIORITY_HIGH on older releases.
     */
    @TargetApi(Build.VERSION_CODES.O)
    public static String getChannelId(final Context context, final String channelId,
        final String channelName) {
        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(
            Context.NOTIFICATION_SERVICE);

        if (notificationManager.getNotificationChannel(channelId) == null) {
            final NotificationChannel notificationChannel = new NotificationChannel(channelId,
                channelName,
                NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        return channelId;
    }

    /**
     * Builds the reminder from the day's table entry and posts it under id 112. Any exception
     * thrown while building or posting is caught and dropped inside the receiver.
     */
    private void deliverNotification(Context context) {
        try {
            String[] randomStatus = getRandomStatus(context);

            NotificationManager manager = (NotificationManager) context.getSystemService(
                Context.NOTIFICATION_SERVICE);
            manager.cancel(1);

            Notification.Builder builder = null;

            // On O and later the builder must be bound to a channel, which getChannelId creates
            // with high importance on first use.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                final String channelId = "reminder";
                final String channelName = "Lock Reminder";
                String id = getChannelId(context,channelId,channelName);
                builder = new Notification.Builder(context,id);
            } else {
                builder = new Notification.Builder(context);
            }

            builder.setContentTitle(randomStatus[0]);

            String message = randomStatus[1];

            builder.setContentText(message);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                builder.setStyle(new Notification.BigTextStyle().bigText(message));
            }


            builder.setWhen(System.currentTimeMillis());
            // Lollipop and later use the lock glyph as the small icon and the launcher bitmap as
            // the large icon. Older releases use the launcher icon alone.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder.setSmallIcon(R.drawable.ic_lock);
                builder.setLargeIcon(
                    BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher));
            } else {
                builder.setSmallIcon(R.drawable.ic_launcher);
            }

            String packageName = context.getPackageName();
            // Tapping the reminder opens the app's launcher activity. CLEAR_TOP with SINGLE_TOP
            // reuses an existing instance instead of stacking a new one.
            Intent notificationIntent = context.getPackageManager()
                .getLaunchIntentForPackage(packageName);
            notificationIntent.addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            // From Android S (API 31) every PendingIntent must declare its mutability, so
            // FLAG_IMMUTABLE is added there. UPDATE_CURRENT reuses the PendingIntent for request
            // code 0 and refreshes its extras.
            int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ?
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT :
                PendingIntent.FLAG_UPDATE_CURRENT;

            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent,
                flags);

            builder.setContentIntent(pendingIntent);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder.setPriority(Notification.PRIORITY_HIGH).setVibrate(new long[]{});
            }

            // The delete intent targets this receiver with "setalarm", so swiping the reminder
            // away reschedules it. FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with the
            // same request code.
            Intent reminderintent = new Intent(context, RebootReceiver.class);
            reminderintent.putExtra("setalarm", true);

            PendingIntent onDismiss = PendingIntent.getBroadcast(context, 0,
                reminderintent, PendingIntent.FLAG_CANCEL_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : 0));

            Notification notification = builder.build();
            // Defaults and flags are OR-ed onto the built notification. AUTO_CANCEL removes it
            // when tapped, and ONLY_ALERT_ONCE keeps a re-posted reminder from alerting again.
            notification.defaults |= Notification.DEFAULT_LIGHTS;
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
            notification.deleteIntent = onDismiss;
            notification.defaults |= Notification.DEFAULT_VIBRATE;

            notification.flags |= Notification.FLAG_SHOW_LIGHTS;


            manager.notify(112, notification);
        } catch (Exception e) {
        }
    }

    /**
     * Picks a title/message pair by day of year modulo the table size, so the entry changes daily
     * and cycles through all seven. For example, day 45 gives 45 % 7 = 3, the fourth pair, and day
     * 7 gives 0, the first.
     */
    private String[] getRandomStatus(Context context) {
        String[][] statuses = new String[][]{
            {
                "Hello,Good Morning,Changes is Good :)",
                "New day begins with happiness,Change New Neon wallpaper of LockScreen"
            },
            {
                "Hello!! Change New Status",
                "Have you changed your status on Lock Screen"
            },
            {
                "Now Its time to change:)",
                "Hi, New Background is ready, Change Wallpaper Now"
            },
            {
                "Hello!!Status can be changed too",
                "Now you should change your status of Lock Screen"
            },
            {
                "Hi!! Very Good Morning:)",
                "You should change new the new Wallpaper of " + context.getString(
                    R.string.app_name)
            },
            {
                "Hi, Hope you enjoying this app?",
                "Do you like " + context.getString(R.string.app_name)
                    + " app,Please rate with 5* STARS,"+"It won't take much time"
            },
            {
                "Hi,Morning :)",
                "There is many more setting,Chance the whole look of your Lock Screen Now"
            }
        };
        int t = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
        t = t % statuses.length;
        String[] status = statuses[t];
        return status;
    }


    /**
     * Schedules a single exact wake-up alarm for the next 9:00 that broadcasts back to this
     * receiver. It is static so boot handling and the dismiss path can both call it with just a
     * context.
     */
    public static void initNotification(final Context mContext) {
        try {
            // next 9 am
            Date date = new Date();
            Calendar now = Calendar.getInstance();
            now.setTime(date);

            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            cal.set(Calendar.HOUR_OF_DAY, 9);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            // If 9:00 today has already passed, the alarm moves to tomorrow. At 10:30 it lands at
            // 9:00 the next day; at 8:00 it lands at 9:00 the same day. Milliseconds keep the
            // current time's value.
            if (cal.before(now))
                cal.add(Calendar.DAY_OF_MONTH, 1);


            long when = cal.getTimeInMillis(); // notification time

            Intent intentAlarm = new Intent(mContext, RebootReceiver.class);

            int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ?
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT :
                PendingIntent.FLAG_UPDATE_CURRENT;

            // The request code (0) and the extra-less intent are the same on every call, so the
            // cancel below and UPDATE_CURRENT address one alarm rather than piling up copies.
            PendingIntent sender = PendingIntent.getBroadcast(mContext, 0, intentAlarm, flags);

            // Get the AlarmManager service
            AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
            am.cancel(sender);
            // setExact is needed from KitKat because plain set became inexact there. RTC_WAKEUP
            // wakes the device at the wall-clock time.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                am.set(AlarmManager.RTC_WAKEUP, when, sender);
            } else {
                am.setExact(AlarmManager.RTC_WAKEUP, when, sender);
            }
        } catch (Exception e) {

        }
    }
}

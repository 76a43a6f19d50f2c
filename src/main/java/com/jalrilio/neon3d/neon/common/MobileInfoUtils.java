/*
 * Finds, and optionally opens, a manufacturer's settings screen for letting the app auto-start or
 * keep running in the background, and supplies matching dialog text. isAdvance picks candidate
 * screens by Build.MANUFACTURER and checks each one with isIntentExist. It returns a level: -1 for
 * an unlisted maker, 0 when no screen resolves, and 1 to 3 for the last screen found. getTitle and
 * getMessage take that level, and their wording depends on it and on the same manufacturer names.
 */
package com.jalrilio.neon3d.neon.common;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;

public class MobileInfoUtils {
    private static String getMobileType() {
        return Build.MANUFACTURER;
    }

    /**
     * Asks the package manager whether any activity resolves the intent. A null intent or no match
     * gives false, and isAdvance uses this check before counting or launching a screen.
     */
    public static boolean isIntentExist(Context context, Intent intent) {
        if (intent == null) return false;
        PackageManager manager = context.getPackageManager();
        ResolveInfo info = manager.resolveActivity(intent, 0);
        return info != null;
    }

    /**
     * Any exception from launching, such as a missing activity or a security refusal, is swallowed
     * and reported as false.
     */
    public static boolean startActivity(Context context, Intent intent) {
        try {
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * The request code is not used: the intent goes to plain startActivity, not
     * startActivityForResult, so no result comes back.
     */
    public static boolean startActivity(Activity context, Intent intent, int code) {
        try {
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Within one manufacturer, candidates are checked in order and a later match overwrites
     * advance, so the result reflects the last screen that resolved. With launch true, every
     * screen that resolves is started in turn, which can open several activities one after
     * another.
     */
    public static int isAdvance(Activity context, boolean launch) {
        Intent intent = new Intent();
        int advance = 0;
        // Each branch compares Build.MANUFACTURER ignoring case; only the first matching branch
        // runs.
        if (getMobileType().equalsIgnoreCase("HUAWEI")) {
            ComponentName componentName = new ComponentName("com.huawei.systemmanager",
                    "com.huawei.systemmanager.optimize.process.ProtectActivity");
            intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setComponent(componentName);
            if (isIntentExist(context, intent)) {
                advance = 1;
                if (launch) {
                    startActivity(context, intent, 1);
                }
            }
            // On Huawei, 1 means only the protected-apps screen resolved and 2 means the startup
            // manager resolved; getTitle and getMessage word these two cases differently.
            ComponentName startupHome = ComponentName
                    .unflattenFromString("com.huawei.systemmanager/.startupmgr.ui.StartupNormalAppListActivity");
            Intent startupIntent = new Intent();
            startupIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startupIntent.setComponent(startupHome);
            if (isIntentExist(context, startupIntent)) {
                advance = 2;
                if (launch) {
                    startActivity(context, startupIntent);
                }
            }

        } else if (getMobileType().equalsIgnoreCase("Xiaomi")) {
            ComponentName componentName = new ComponentName("com.miui.securitycenter",
                    "com.miui.permcenter.autostart.AutoStartManagementActivity");
            intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setComponent(componentName);
            if (isIntentExist(context, intent)) {
                advance = 1;
                if (launch) {
                    startActivity(context, intent);
                }
            }

        } else if (getMobileType().equalsIgnoreCase("Letv")) {
            intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction("com.letv.android.permissionautoboot");
            if (isIntentExist(context, intent)) {
                advance = 1;
                if (launch) {
                    startActivity(context, intent);
                }
            }

        } else if (getMobileType().equalsIgnoreCase("samsung")) {
            ComponentName componentName = new ComponentName("com.samsung.android.sm_cn",
                    "com.samsung.android.sm.ui.ram.AutoRunActivity ");
            intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setComponent(componentName);
            if (isIntentExist(context, intent)) {
                advance = 1;
                if (launch) {
                    startActivity(context, intent);
                }
            }

            // Samsung can reach 2 or 3 the same way, since each later screen that resolves raises
            // the level.
            ComponentName ramHome = ComponentName.unflattenFromString("com.samsung.android.sm/.ui.ram.RamActivity");
            Intent ramIntent = new Intent();
            ramIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ramIntent.setComponent(ramHome);
            if (isIntentExist(context, ramIntent)) {
                advance = 2;
                if (launch) {
                    startActivity(context, ramIntent);
                }
            }

            ComponentName dashboardHome = ComponentName
                    .unflattenFromString("com.samsung.android.sm /.app.dashboard.SmartManagerDashBoardActivity ");
            Intent dashboardIntent = new Intent();
            dashboardIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            dashboardIntent.setComponent(dashboardHome);
            if (isIntentExist(context, dashboardIntent)) {
                advance = 3;
                if (launch) {
                    startActivity(context, dashboardIntent);
                }
            }

        } else if (getMobileType().equalsIgnoreCase("vivo")) {
            ComponentName componentName = ComponentName
                    .unflattenFromString("com.iqoo.secure/.safeguard.PurviewTabActivity");
            intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setComponent(componentName);
            if (isIntentExist(context, intent)) {
                advance = 1;
                if (launch) {
                    startActivity(context, intent);
                }
            }

        } else if (getMobileType().equalsIgnoreCase("Meizu")) {
            ComponentName componentName = ComponentName
                    .unflattenFromString("com.meizu.safe/.permission.PermissionMainActivity");
            intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setComponent(componentName);
            if (isIntentExist(context, intent)) {
                advance = 1;
                if (launch) {
                    startActivity(context, intent);
                }
            }

            ComponentName protectHome = ComponentName
                    .unflattenFromString("com.meizu.safe/.permission.SmartBGActivity");
            Intent protectIntent = new Intent();
            protectIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            protectIntent.setComponent(protectHome);
            if (isIntentExist(context, protectIntent)) {
                // Both Meizu screens set 1, so the level does not show which one resolved.
                advance = 1;
                if (launch) {
                    startActivity(context, protectIntent);
                }
            }

        } else if (getMobileType().equalsIgnoreCase("OPPO")) {
            ComponentName componentName = ComponentName
                    .unflattenFromString("com.oppo.safe/.permission.startup.StartupAppListActivity");
            intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setComponent(componentName);
            if (isIntentExist(context, intent)) {
                advance = 1;
                if (launch) {
                    startActivity(context, intent);
                }
            }

        } else if (getMobileType().equalsIgnoreCase("ulong")) {
            ComponentName componentName = new ComponentName("com.yulong.android.coolsafe",
                    ".ui.activity.autorun.AutoRunListActivity");
            intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setComponent(componentName);
            if (isIntentExist(context, intent)) {
                advance = 1;
                if (launch) {
                    startActivity(context, intent);
                }
            }

        } else {
            // -1 marks a manufacturer with no known screen; getTitle and getMessage treat it like
            // any other nonzero level.
            advance = -1;

        }
        return advance;

    }


    /**
     * Level 0 gets the generic title. Huawei separates 1 from higher levels, Xiaomi gets an
     * auto-start title, and every other maker, including level -1, gets the generic text in the
     * else branch.
     */
    public static String getTitle(int advace) {
        String title = "Enable app to run in backgound";
        if (advace == 0) {
            return title;
        }
        String defManufacturer = getMobileType();
        if (defManufacturer.equalsIgnoreCase("HUAWEI")) {
            title = advace == 1 ? "Enable App in Protected Apps" : "Activate Protected Apps & Auto Start";

        } else if (defManufacturer.equalsIgnoreCase("Xiaomi")) {
            title = "Activate Auto Start";

        } else {
            title = "Enable App to run in backgound";
        }
        return title;

    }

    /**
     * Level 0 gets the base message. Huawei gets protected-apps wording, with auto-start added for
     * levels other than 1. Xiaomi and OPPO get the auto-start text, and other makers keep the base
     * message at any level.
     */
    public static String getMessage(int advace) {
        String message = "System may kill Lock Screen App,Please allow this app to run in background to secure your device from Snoopers,Ignore if already enabled";
        String defManufacturer = getMobileType();
        if (advace == 0) {
            return message;
        }
        String defaultStr = "System may kill Lock Screen App,Please allow this auto start app to run in background to secure your device from Snoopers";
        if (defManufacturer.equalsIgnoreCase("HUAWEI")) {
            message = advace == 1 ? "Lock screen requires to be enabled in 'Protected Apps' to function properly"
                    : " Lock screen requires to be enabled in 'Protected Apps'  & Allow app to 'Auto start' to function properly";

        } else if (defManufacturer.equalsIgnoreCase("Xiaomi")) {
            message = defaultStr;

        } else if (defManufacturer.equalsIgnoreCase("OPPO")) {
            message = defaultStr;

        }
        return message;

    }

}

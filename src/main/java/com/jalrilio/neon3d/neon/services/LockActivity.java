/*
 * Full-screen activity that hosts a Locker, either as a window added through the WindowManager
 * (locked mode) or inside its own FrameLayout (preview, or no overlay permission). startLock
 * chooses between this activity and LockScreenService, and both share the static started flag and
 * the same "locker.*" broadcasts. An unlock can come from the Locker delegate, a fingerprint
 * match, a home press outside locked mode, or a "locker.finish" broadcast, and each one ends in
 * finish(). onDestroy then releases the view, the fingerprint listener and the receiver.
 */
package com.jalrilio.neon3d.neon.services;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.jalrilio.neon3d.neon.common.FingerPrintManager;
import com.jalrilio.neon3d.neon.common.HomeWatcher;
import com.jalrilio.neon3d.neon.common.IOnHomePressedListener;
import com.jalrilio.neon3d.neon.common.PreferencesHelper;
import com.jalrilio.neon3d.neon.lockscreen.IUnlockDelegate;
import com.jalrilio.neon3d.neon.lockscreen.Locker;
import com.github.ajalt.reprint.Reprint;

public class LockActivity extends Activity implements IUnlockDelegate {
    /**
     * Created in onCreate and nulled in onDestroy; the receiver returns early while it is null, so
     * late broadcasts do nothing.
     */
    private Locker lockView;

    private BroadcastReceiver broadcastReceiver;
    private HomeWatcher mHomeWatcher;
    private FingerPrintManager mFingerPrintManager;

    // Locker service is visible or not
    public static boolean started = false;

    /**
     * Fingerprint results: errors show as a long toast, and a match shows a toast and then closes
     * the activity through onUnlock.
     */
    private FingerPrintManager.IFingerCallback mCallback = new FingerPrintManager.IFingerCallback() {
        @Override
        public void showError(CharSequence error) {
            Toast.makeText(getApplicationContext(),error,Toast.LENGTH_LONG).show();
        }

        @Override
        public void onReset() {
        }

        @Override
        public void onAuthenticated() {
            Toast.makeText(getApplicationContext(),"SUCCESS",Toast.LENGTH_LONG).show();
            onUnlock();
        }
    };

    /**
     * Non-system requests are dropped when the lock is disabled. The overlay service is chosen
     * only for a non-system request with overlay permission where fingerprint is unavailable or
     * turned off, because the fingerprint listener exists only in this activity. Example:
     * permission granted, fingerprint hardware present and enabled in prefs gives startService
     * false, so the activity opens.
     */
    public static void startLock(Context context, boolean isSystemLock){
        PreferencesHelper pref = PreferencesHelper.getInstance(context.getApplicationContext());
        boolean startService = !isSystemLock && hasPermission(context) &&
                (!FingerPrintManager.canUseFingerprint(context) || !pref.canUserFingerprint());
        if(!isSystemLock && !pref.isLockEnabled()){
            return;
        }
        if(startService){
            // Sent first so a running LockActivity finishes before the overlay service shows its
            // own lock.
            context.sendBroadcast(new Intent("locker.finish"));
            context.startService(new Intent(context  , LockScreenService.class));
        }else if(isSystemLock){
            // A system lock always carries the "preview" extra, which keeps onCreate out of locked
            // mode; NEW_TASK is needed because context may not be an activity.
            context.startActivity(new Intent(context  , LockActivity.class).putExtra("preview", true).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }else {
            context.startActivity(new Intent(context  , LockActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("locker.show");
        intentFilter.addAction("locker.hide");
        intentFilter.addAction("locker.finish");
        intentFilter.addAction("locker.poweron");
        intentFilter.addAction("locker.poweroff");
        broadcastReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                // Ignores broadcasts that arrive after onDestroy has cleared the view.
                if(lockView == null){
                    return;
                }
                String act = intent.getAction();
                if("locker.finish".equals(act)){
                    onUnlock();
                } else if(act.equals("locker.show")){
                    // Show only while started is false and hide only while it is true, so a
                    // repeated broadcast does not act on the view twice.
                    if(!started) {
                        lockView.showHide(true);
                    }
                } else if(act.equals("locker.hide")){
                    if(started) {
                        lockView.showHide(false);
                    }
                } else if(act.equals("locker.poweron")){
                    if(lockView!=null)lockView.screenOn();
                } else if(act.equals("locker.poweroff")){
                    if(lockView!=null)lockView.resetScreen();
                }
            }
        };
        // From API 33 a runtime receiver must declare its export state; RECEIVER_NOT_EXPORTED
        // limits delivery to broadcasts from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(broadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(broadcastReceiver, intentFilter);
        }
        lockView = new Locker(this, this);
        FrameLayout rootLayout = new FrameLayout(this);
        this.setContentView(rootLayout);
        mHomeWatcher = new HomeWatcher(this);
        Intent intent = getIntent();
        // Locked mode needs overlay permission, the home-key lock preference, and no "preview"
        // extra. Example: a system lock from startLock has the extra, so it always takes the
        // FrameLayout path.
        boolean showLockedMode = hasPermission(this)
                && lockView.getPreferenceHelper().canLockHomeKey()
                && (intent==null || !intent.hasExtra("preview"));
        // In locked mode with the lock disabled nothing is shown, and the activity closes at once.
        if(showLockedMode && !lockView.getPreferenceHelper().isLockEnabled()){
            this.finish();
            return;
        }
        if(showLockedMode) {
            lockView.initLocker(getWindowManager());
        }else {
            lockView.initLocker(rootLayout);
        }
        // Fingerprint is set up only when the device supports it and the user enabled it; Reprint
        // is initialized before the manager is built and init() is called.
        if(FingerPrintManager.canUseFingerprint(this) && lockView.getPreferenceHelper().canUserFingerprint()){
            Reprint.initialize(this);
             mFingerPrintManager = new FingerPrintManager(this, mCallback);
            mFingerPrintManager.init();
        }
        mHomeWatcher.setOnHomePressedListener(new IOnHomePressedListener() {
            @Override
            public void onHomePressed() {
                // Home unlocks only outside locked mode; in locked mode the overlay window stays
                // up.
                if(!showLockedMode){
                    onUnlock();
                }
            }

            @Override
            public void onHomeLongPressed() {

            }
        });
        
    }


    /**
     * Before API 23, overlay permission comes with installation, so only newer versions ask
     * canDrawOverlays.
     */
    private static boolean hasPermission(Context c){
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(c.getApplicationContext());
    }

    @Override
    protected void onResume() {
        // Home-key watching runs only while the activity is in the foreground: it starts here and
        // stops in onPause.
        if(mHomeWatcher != null){
            mHomeWatcher.startWatch();
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        if(mHomeWatcher != null){
            mHomeWatcher.stopWatch();
        }
        super.onPause();
    }

    /**
     * Left empty so the back key cannot dismiss the lock.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    public void onDestroy() {
        // Clears the flag that LockScreenService's receiver also reads.
        started=false;
        if(lockView != null)
        {
            // unlockScreen is called with false, then the reference is dropped so the receiver
            // ignores later broadcasts.
            lockView.unlockScreen(false);
            lockView= null;
        }
        if(mFingerPrintManager != null){
            mFingerPrintManager.stopListener();
        }
        if(broadcastReceiver!=null) {
            unregisterReceiver(broadcastReceiver);
        }
        super.onDestroy();
    }


    /**
     * IUnlockDelegate callback from Locker; the fingerprint callback, a home press and
     * "locker.finish" also lead here.
     */
    @Override
    public void onUnlock() {
        finish();
    }
}

/*
 * Short-lived activity that, while the lock screen is up, opens a helper app chosen by the key
 * extra (calculator, alarm, camera or emergency dialer), or runs a Google account password check
 * for a forgotten lock. startUp dispatches the launch, then hides the locker window and covers the
 * status bar with a touch-absorbing strip. When the user comes back, presses Home or Back, or a
 * launch fails, initLock removes the strip, restores the lock and finishes. A confirmed password
 * instead unlocks for good. The static mContext marks the live instance and is cleared in
 * onFinish.
 */
package com.jalrilio.neon3d.neon;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.AlarmClock;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.jalrilio.neon3d.neon.common.HomeWatcher;
import com.jalrilio.neon3d.neon.common.IOnHomePressedListener;
import com.jalrilio.neon3d.neon.common.LockUtils;
import com.jalrilio.neon3d.neon.lockscreen.Locker;
import com.jalrilio.neon3d.neon.services.LockActivity;
import com.jalrilio.neon3d.neon.widget.EmptyLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class BlankActivity extends Activity {
/**
 * The key extra's value is compared case-insensitively with the five constants below. Any other
 * value launches nothing but still hides the locker and adds the strip.
 */
public static final String EXTRA_LOCK_KEY = "key";
	
	public static final String EXTRA_LOCK_CALC = "open_calculator";
	public static final String EXTRA_LOCK_ALARM = "open_alarm";
	public static final String EXTRA_LOCK_CAMERA = "open_camera";
	public static final String EXTRA_LOCK_EMER = "open_emergency";
	public static final String EXTRA_LOCK_FRGT = "open_forget";
	
	private HomeWatcher mHomeWatcher;

	private static BlankActivity mContext;
	private CustomViewGroup disableStatusBarView;
	private WindowManager manager;
	public static BlankActivity getInstance(){
		return mContext;
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	private void startUp(){
		mContext = this;
		// Without the key extra the activity finishes at once and leaves the locker untouched.
		if(!getIntent().hasExtra(EXTRA_LOCK_KEY)){
			mContext.onFinish();
		}else{
			// onResume re-locks only more than 1000 ms after this moment, and onActivityResult
			// only after 200 ms. This keeps the resume that directly follows the launch from
			// re-locking.
			startTime = System.currentTimeMillis();
			String key = getIntent().getStringExtra(EXTRA_LOCK_KEY);
			if(!TextUtils.isEmpty(key)){
				if(key.equalsIgnoreCase(EXTRA_LOCK_CALC)){
					startCalculator();
				}else if(key.equalsIgnoreCase(EXTRA_LOCK_ALARM)){
					startAlarmclock();
				}else if(key.equalsIgnoreCase(EXTRA_LOCK_CAMERA)){
					startCamera();
				}else if(key.equalsIgnoreCase(EXTRA_LOCK_EMER)){
					startEmergencyDialer();
				}else if(key.equalsIgnoreCase(EXTRA_LOCK_FRGT)){
					forgetPass();
				}
			}
			try {
				// Hides the locker window while the launched app is in front; initLock brings it
				// back. A launch that failed has already run initLock, which cleared mContext.
				if(mContext == null) return;
				Locker.getInsntance().showHide(false);
				stat();
			} catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	
	// Covers the status bar with a view that swallows touches
	private void stat(){
		try{
			manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			disableStatusBarView = new CustomViewGroup(this);
			final WindowManager.LayoutParams localLayoutParams = new WindowManager.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					LockUtils.ScreenUtil.getStatusBarHeight(this),
					WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
					WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
					PixelFormat.TRANSLUCENT);
			// Touches outside this status-bar-high strip reach the windows below, and the window
			// never takes focus. CustomViewGroup keeps the touches that land on the strip itself.
			localLayoutParams.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
					| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
	
			localLayoutParams.gravity = Gravity.TOP;
			// Above API 25 an app overlay has to use TYPE_APPLICATION_OVERLAY, so
			// TYPE_SYSTEM_ERROR is used only below that.
			if(LockUtils.API>Build.VERSION_CODES.N_MR1){
				localLayoutParams.type=WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
			}
			manager.addView(disableStatusBarView, localLayoutParams);
		}catch (Exception e){
		}
	}
	
	public void forgetPass(){
		try{
			mHomeWatcher.startWatch();
			AccountManager accountManager = AccountManager.get(BlankActivity.this);
			// Takes the first Google account. With no accounts the array access throws, and the
			// catch restores the lock.
			Account[] accounts = accountManager.getAccountsByType("com.google");
			Account account = accounts[0];
			if(account==null){
				initLock();
				return;
			}
			// The system asks for that account's password. The callback turns the boolean result
			// into message 0 when confirmed or 100 when refused.
			accountManager.confirmCredentials(account, null, BlankActivity.this, new AccountManagerCallback<Bundle>() {		
				@Override
				public void run(AccountManagerFuture<Bundle> future) {
					try {
						Bundle result = future.getResult();
						boolean value = result.getBoolean(AccountManager.KEY_BOOLEAN_RESULT);
						if(value){
							mCredentialHandler.sendEmptyMessage(0);
						}else{
							mCredentialHandler.sendEmptyMessage(100);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}			
				}
			}, null);		
			}catch(Exception e){
				e.printStackTrace();
				initLock();
		}
	}
	/**
	 * Messages can arrive after the activity has finished, hence the mContext check. Code 100
	 * restores the lock, and any other code removes the strip, unlocks and finishes.
	 */
	private static Handler mCredentialHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if(mContext==null) return;
			if (msg.what == 100){
				mContext.initLock();
			}else {
				mContext.remove();
				// Removes the lock, overlay or activity, and ends the component that holds it; the
				// broadcast also finishes a LockActivity.
				if(Locker.getInsntance()!=null) Locker.getInsntance().unlockScreen(true);
				mContext.sendBroadcast(new Intent("locker.finish").setPackage(
						mContext.getPackageName()));
				mContext.onFinish();	
			}
		}
	};
	
	@Override
	public void onBackPressed() {
		initLock();
	}
	
	long startTime = 0;
	@Override
	protected void onResume() {
		super.onResume();
		try {
			if(System.currentTimeMillis()-startTime > 1000){
				initLock();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	 
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		try {
			if(System.currentTimeMillis()-startTime > 200){
				initLock();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		overridePendingTransition(0, 0);
		mHomeWatcher = new HomeWatcher(this);
		mHomeWatcher.setOnHomePressedListener(new IOnHomePressedListener() {
			
			@Override
			public void onHomePressed() {
				initLock();
			}

			@Override
			public void onHomeLongPressed() {
				initLock();
			}
		});
		startUp();
	}
	
	/**
	 * Stops the home watcher and clears mContext, so a later credential message or getInstance
	 * call finds no instance.
	 */
	public void onFinish(){
		try {
			if(mHomeWatcher!=null){
				mHomeWatcher.stopWatch();
				mHomeWatcher = null;
			}
		}catch(Exception ex){ex.printStackTrace();}
		finish();
		overridePendingTransition(0, 0);
		mContext=null;
	}
	
	public void startAlarmclock() {
		try{
			mHomeWatcher.startWatch();
			Intent i = new Intent(AlarmClock.ACTION_SET_ALARM);
			i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// Request codes 200 to 203 only label the launches, and onActivityResult treats every
			// code the same.
			startActivityForResult(i, 202);
		}catch(Exception e){
			initLock();
		}
	}

	public void startCalculator(){
		try {
			mHomeWatcher.startWatch();
			Intent i = null;
			List<String> listPackages = new ArrayList<>();
			PackageManager pManager = getPackageManager();
			List<PackageInfo> list = pManager.getInstalledPackages(0);
			for (PackageInfo info : list) {
				// Any installed package whose lowercased name contains "calcul" qualifies. The
				// first one with a launcher intent is opened, and if none has one the lock comes
				// back.
				if(!info.packageName.toString().toLowerCase(Locale.ENGLISH).contains("calcul")) continue;
				listPackages.add(info.packageName);
			}
			if(listPackages.size()<=0){
				initLock();
				return;
			}
			for(int j = 0; j < listPackages.size(); j++){
				i = pManager.getLaunchIntentForPackage(listPackages.get(j));
				if(i != null) break;
			}
			if(i==null){
				initLock();
				return;
			}
			// Clears the launch intent's flags, which include FLAG_ACTIVITY_NEW_TASK. The app then
			// runs for a result in this task instead of returning a cancel result at once.
			i.setFlags(0);	
			startActivityForResult(i, 201);
		}catch(Exception e){
			initLock();
		}
	}
	
	/**
	 * Removes the strip immediately and nulls the field, so repeated calls do nothing.
	 */
	private void remove(){
		try {
			if(manager!=null && disableStatusBarView!=null)manager.removeViewImmediate(disableStatusBarView);
			disableStatusBarView=null;
		} catch (Exception e) {}
	}
	/**
	 * Restores the lock in whichever form exists: the Locker window is re-added through the
	 * WindowManager, or else LockActivity is started. Then this activity finishes.
	 */
	private void initLock(){
		remove();
		if(Locker.getInsntance()!=null) Locker.getInsntance().initLocker((WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE));
		else LockActivity.startLock(BlankActivity.this,false);
		onFinish();
	}
	public void startCamera(){
		try{
			mHomeWatcher.startWatch();
			// Releases the camera held by EmptyLayout so the camera app can open the device.
			if(EmptyLayout.getInstance()!=null && EmptyLayout.getInstance().getCamera()!=null)EmptyLayout.getInstance().releaseCamera();
			Intent i = new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA);
			i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			i.addCategory(Intent.CATEGORY_DEFAULT);
			PackageManager pm = getPackageManager();
			List<ResolveInfo> list = pm.queryIntentActivities(i, 0);
			if(list.size() > 0) {
				List<Intent> cameraIntents = new ArrayList<>();
				for(int j = 0; j < list.size(); j++){
					ResolveInfo res = list.get(j);
					String packageName = res.activityInfo.packageName;
					int flags = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA).flags;
					// Only a system camera app gets pinned, and the loop stops at the first one.
					// If none is a system app, the unpinned intent below lets Android resolve it.
					if ((flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
						//Not a system app
					} else {
						//System app: prefer the built-in camera
						Intent intent = new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA);
						intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						intent.setPackage(packageName);
						cameraIntents.add(intent);
						break;
					}
				}
				if(cameraIntents.size()>0){
					startActivityForResult(cameraIntents.get(0), 200);
					return;
				}
			}
			startActivityForResult(i, 200);
		}catch(Exception e){
			initLock();
		}
	}

	public void startEmergencyDialer(){
		try{
			mHomeWatcher.startWatch();
			// If no activity handles this action, startActivityForResult throws and the catch
			// re-locks.
			Intent i = new Intent("com.android.phone.EmergencyDialer.DIAL");
			i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivityForResult(i, 203);
		}catch(Exception e){
			initLock();
		}
	}
	/**
	 * It has no children, so onLayout is empty. onInterceptTouchEvent returns true, claiming every
	 * touch that lands on the strip.
	 */
	public static class CustomViewGroup extends  ViewGroup{
		public CustomViewGroup(Context context) {
			super(context);
		}

		@Override
		public boolean onInterceptTouchEvent(MotionEvent event)
		{
			return true;
		}
		@Override
		protected void onLayout(boolean changed, int l, int t,
							 int r, int b){}
	}
}

/*
 * A lock-screen root view built around a three-page pager. The middle page holds the normal
 * layout, and the first page holds the passcode or pattern view when a lock style is set. Swiping
 * to a side page either unlocks the screen or, with a secure lock, shows or bounces back from it.
 * A blurring view fades in as the user drags toward the first page. As LockerHelper's delegate, it
 * receives battery, network, signal and time updates and draws them into an optional custom status
 * bar. openLayout must run before these callbacks or the paging methods can act.
 */
package com.jalrilio.neon3d.neon.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.jalrilio.neon3d.neon.R;
import com.jalrilio.neon3d.neon.common.ImageHelper;
import com.jalrilio.neon3d.neon.common.LockUtils;
import com.jalrilio.neon3d.neon.common.PreferencesHelper;
import com.jalrilio.neon3d.neon.lockscreen.Locker;
import com.jalrilio.neon3d.neon.lockscreen.LockerHelper;
import com.jalrilio.neon3d.neon.lockscreen.LockerPagerAdapter;
import com.jalrilio.neon3d.neon.lockscreen.NotificationView;
import com.jalrilio.neon3d.neon.views.NeonView;
import com.jalrilio.neon3d.neon.views.TouchViewPager;
import com.fivehundredpx.android.blur.BlurringView;

public class LockerView extends RelativeLayout implements LockerHelper.ILockerDelegate {
    private Context context;

    private String TAG = "MainLockView";
    /**
     * Gates the Log calls in onSignalStrenghtChange.
     */
    private boolean DEBUG = false;
    private ImageView backgroundImageView;
    private TouchViewPager mPager;
    private BlurringView mBlurringView;
    private FrameLayout frlLayoutLockScreenBackground;

    // status bar components

    private TextView tvBatteryLevel;
    private ImageView iconInternet;
    private ImageView iconBlueooth;
    private ImageView iconRotate;
    private ImageView iconSilent;
    private ImageView iconNetwork;
    private TextView netWorkName;
    private ImageView iconBattery;
    private PreferencesHelper appPreference;

    /**
     * Created in openLayout and set to null in unRegister, so a second unRegister call skips
     * unregistering the receiver.
     */
    private LockerHelper mMonitor;
    private TelephonyManager mTelephonyManager;

    public LockerView(Context context) {
        super(context);
    }

    public LockerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LockerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public LockerView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        Log.e("onConfigurationChanged", newConfig.toString());
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    /**
     * The layout's root must be a LockerView, or this cast throws.
     */
    public static LockerView fromXml(Context context) {
        return (LockerView) View.inflate(context, R.layout.layout_lockerview, null);
    }

    /**
     * Builds the whole screen. context and appPreference must be set first, because initViews,
     * addStatusBar and isStatusEnabled read them.
     */
    public void openLayout() {
        context = getContext();
        appPreference = Locker.getInsntance().getPreferenceHelper();
        ImageHelper.loadCache(context, appPreference);

        EmptyLayout normalLayout = EmptyLayout.fromXml(context, null);
        mPager = findViewById(R.id.viewpager);

        final int lockStyle = appPreference.getLockStyle();
        // Any non-negative style counts as a secure lock. Styles other than 0 and 1 still get a
        // blank first page.
        final boolean hasSecureLock = lockStyle >= 0;
        // Page 0 is the lock page, page 1 the normal layout and page 2 an empty page used only as
        // a swipe target.
        View[] views = new View[3];

        if (lockStyle == 0) {
            views[0] = PasscodeView.fromXml(context, null);
        } else if (lockStyle == 1) {
            views[0] = PatternLocker.fromXml(context, mPager);
        } else {
            views[0] = new View(context);
        }
        views[1] = normalLayout;
        views[2] = new View(context);

        // monitor
        mMonitor = new LockerHelper(context, this);
        mMonitor.registerReceiver();
        // This must happen before addStatusBar, whose initTopBar calls onNetworkChange and reads
        // mTelephonyManager.
        mTelephonyManager = mMonitor.getTelephonyManager();
        initViews();
        addStatusBar();
        mPager.setAdapter(new LockerPagerAdapter(views));
        // A limit of 3 keeps all three pages alive, so the lock views are not torn down while the
        // user is on the middle page.
        mPager.setOffscreenPageLimit(3);
        // Opens on the middle page so that both side pages are one swipe away.
        mPager.setCurrentItem(1);

        if (null != mBlurringView) {
            mBlurringView.setAlpha(0);
        }
        mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Without a secure lock, reaching either side page unlocks the screen after a 500
                // ms delay.
                if (!hasSecureLock) {
                    if (position == 0 || position == 2) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Locker.getInsntance().unlockScreen(true);
                            }
                        }, 500);
                    }
                } else {
                    // With a secure lock, returning to the middle page clears any pending intent.
                    // Page 2 cannot be kept and snaps back to 1.
                    if (position == 1) {
                        Locker.getInsntance().setPendingIntent(null);
                    } else if (position == 2) {
                        mPager.setCurrentItem(1);
                    }
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                if (LockUtils.API >= Build.VERSION_CODES.HONEYCOMB) {
                    if (mBlurringView != null) {
                        // The position is the left page of the pair being shown. Dragging from
                        // page 1 halfway toward page 0 reports position 0 with offset 0.5, giving
                        // alpha 0.5. Fully on page 0, the offset is 0 and the alpha is 1.
                        if (position == 0) {
                            mBlurringView.setAlpha(1 - positionOffset);
                        } else if (position == 1) {
                            mBlurringView.setAlpha(positionOffset);
                        }
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // Runs after the pager has its pages, so the normal layout's singleton instance exists to
        // be initialised.
        if (EmptyLayout.getInstance() != null)
            EmptyLayout.getInstance().initViews(Locker.getInsntance());
        if (EmptyLayout.getInstance() != null) EmptyLayout.getInstance().updateMusicLayout();
        NotificationView.getInstance().init(context, normalLayout, Locker.getInsntance());
    }

    /**
     * Adds a bar the height of the system status bar to the notification tray, only when the
     * status bar preference is on.
     */
    private void addStatusBar() {
        if (!appPreference.isStatusBarVisible()) {
            return;
        }

        int color = appPreference.getStatusBgColor();
        View bgStatusBar = new View(context);

        // With a custom status, the real icon layout is inflated and wired up. Otherwise a plain
        // bar in the same color is drawn at half opacity.
        if (isStatusEnabled()) {
            bgStatusBar = View.inflate(context, R.layout.layout_stat, null);
            initTopBar(bgStatusBar);
            bgStatusBar.setBackgroundColor(color);
        } else {
            bgStatusBar.setBackgroundColor(color);
            bgStatusBar.setAlpha(0.5f);
        }

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams
                (LayoutParams.MATCH_PARENT, LockUtils.ScreenUtil.getStatusBarHeight(context));

        ((RelativeLayout) findViewById(R.id.notification_tray)).addView(bgStatusBar, params);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int action = event.getAction();
        int keyCode = event.getKeyCode();

        // When emergency mode is off, or no Locker exists, keys pass through normally and the
        // volume seek bar is refreshed.
        if (Locker.getInsntance() == null || !Locker.getInsntance().getPreferenceHelper().isEmergencyEnabled()) {
            if (EmptyLayout.getInstance() != null) EmptyLayout.getInstance().updateSeekbarVolumn();
            return super.dispatchKeyEvent(event);
        }

        // In emergency mode, both volume keys are consumed on down and up alike, but only the down
        // action counts as a hit.
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                if (action == KeyEvent.ACTION_DOWN) {
                    hit();
                }
                return true;

            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (action == KeyEvent.ACTION_DOWN) {
                    hit();
                }
                return true;

            case KeyEvent.KEYCODE_HOME:
                return super.dispatchKeyEvent(event);

            default:
                return super.dispatchKeyEvent(event);
        }
    }

    /**
     * These hold the time of the last volume hit and the number of hits in the current run.
     */
    private long hitTime = 0;
    private int count = 0;

    /**
     * Unlocks on two volume presses less than a second apart. A first press at time t sets count
     * to 1. A second press at t+600 ms raises count to 2 and unlocks. A press after a gap of 1 s
     * or more starts a new run.
     */
    private boolean hit() {
        // hitTime starts at 0, so the very first press always takes the else branch.
        if (System.currentTimeMillis() - hitTime < 1000) {
            count++;
            hitTime = System.currentTimeMillis();
            if (count > 1 && Locker.getInsntance() != null) {
                Locker.getInsntance().unlockScreen(true);
            }
            return true;
        } else {
            count = 1;
            hitTime = System.currentTimeMillis();
        }
        return true;
    }

    private void initTopBar(View view) {
        tvBatteryLevel = view.findViewById(R.id.tv_stat_battery);
        iconInternet = view.findViewById(R.id.im_stat_inernet);
        iconBlueooth = view.findViewById(R.id.im_stat_bluetooth);
        iconRotate = view.findViewById(R.id.im_stat_rotate);
        iconSilent = view.findViewById(R.id.im_stat_silent);
        iconNetwork = view.findViewById(R.id.im_stat_network);
        netWorkName = view.findViewById(R.id.tv_stat_network);
        iconBattery = view.findViewById(R.id.im_stat_battery);

        // The initial icon states are read from the system here. Later changes arrive through the
        // delegate callbacks.
        updateBluetooth(LockUtils.SystemUtil.getBluetooth());
        updateRotate(LockUtils.SystemUtil.isAutoOrientaitonEnable(context));
        updateSilent(LockUtils.SystemUtil.isSilentEnable(context));
        onNetworkChange();
    }

    private void initViews() {
        frlLayoutLockScreenBackground = findViewById(R.id.locker_bg_root);
        backgroundImageView = findViewById(R.id.lock_bg);

        if (LockUtils.API >= Build.VERSION_CODES.HONEYCOMB) {
            mBlurringView = findViewById(R.id.blurr_view);
        }

        // The background bitmap loads asynchronously, so the blur and NeonView setup happen only
        // once it is ready.
        ImageHelper.loadImageWithPlaceHolder(context, appPreference).into(new CustomTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                backgroundImageView.setImageBitmap(resource);
                if (mBlurringView != null) {
                    // The blurring view samples the background root, so it needs redrawing after
                    // the new bitmap is set. It starts fully transparent.
                    mBlurringView.setBlurredView(frlLayoutLockScreenBackground);
                    mBlurringView.setAlpha(0);
                    mBlurringView.invalidate();
                    // The NeonView is initialised only when a blurring view exists. Otherwise
                    // nothing here starts it.
                    if (backgroundImageView instanceof NeonView) {
                        NeonView neonView = (NeonView) backgroundImageView;
                        neonView.init();
                    } else {
                        backgroundImageView.invalidate();
                    }
                }
            }

            @Override
            public void onLoadCleared(@Nullable Drawable placeholder) {

            }
        });
    }

    /**
     * Returns to the middle page and refreshes the network icons.
     */
    public void reset() {
        if (mPager != null) {
            mPager.setCurrentItem(1);
        }
        onNetworkChange();
    }

    /**
     * Any positive blur value freezes paging while the blur shows. Zero or below re-enables it.
     * Requires openLayout to have set mPager.
     */
    public void valueBlur(float valueBlur) {
        if (valueBlur > 0) {
            mPager.setPagingEnabled(false);
        } else {
            mPager.setPagingEnabled(true);
        }
        if (null != mBlurringView) {
            mBlurringView.setAlpha(valueBlur);
        }
    }

    public void setPagingEnabled(boolean enableTouch) {
        if (mPager != null) mPager.setPagingEnabled(enableTouch);
    }

    private void setBatteryLifeResource(int resourceId) {
        iconBattery.setImageResource(resourceId);
    }

    public void show(boolean show) {
        setVisibility(show ? View.VISIBLE : View.GONE);
        if (show) {
            // Expects the EmptyLayout instance to exist whenever the view is shown.
            EmptyLayout.getInstance().enable();

        }
    }

    /**
     * Releases the layout, the notification listener and the monitor's receiver in that order.
     */
    public void unRegister() {
        if (EmptyLayout.getInstance() != null) {
            EmptyLayout.getInstance().destror();
        }
        NotificationView.getInstance().unregister(context);
        if (mMonitor != null) {
            mMonitor.unregisterReceiver();
            mMonitor = null;
        }
    }

    /**
     * Only acts when the SIM is ready. The operator name falls back to the SIM operator name, and
     * if both are null the view shows "no service" and hides the signal icon.
     */
    protected void updateNetworkInformation() {
        if (null == netWorkName) return;

        if (netWorkName != null && mTelephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY) {
            // Yes , Sim is available
            String currentNetworkName = mTelephonyManager.getNetworkOperatorName();
            if (currentNetworkName == null) {
                currentNetworkName = mTelephonyManager.getSimOperatorName();
            }
            if (currentNetworkName != null) {
                netWorkName.setText(currentNetworkName);
                iconNetwork.setVisibility(View.VISIBLE);
                iconNetwork.setImageResource(R.drawable.ic_stat_signal_4);
            } else {
                iconNetwork.setVisibility(View.GONE);
                netWorkName.setText(R.string.no_service);
            }
        }
    }

    /**
     * The level is a percentage. With USB power, the charging icon wins. Otherwise 1 to 25 maps to
     * ic_battery1, 26 to 50 to ic_battery2, 51 to 75 to ic_battery3, and above 75 to ic_battery4.
     * For example, 40 shows ic_battery2. A level of 0 matches no branch, so the icon keeps its
     * previous image.
     */
    @Override
    public void onBatteryUpdate(int chargePlug, int intLevel) {
        if (null == tvBatteryLevel) return;
        tvBatteryLevel.setText(intLevel + "%");
        if (chargePlug == BatteryManager.BATTERY_PLUGGED_USB) {
            setBatteryLifeResource(R.drawable.ic_battery_charging);
        } else if (intLevel > 0 && intLevel <= 25) {
            setBatteryLifeResource(R.drawable.ic_battery1);
        } else if (intLevel > 10 && intLevel <= 25) {
            setBatteryLifeResource(R.drawable.ic_battery1);
        } else if (intLevel > 25 && intLevel <= 50) {
            setBatteryLifeResource(R.drawable.ic_battery2);
        } else if (intLevel > 50 && intLevel <= 75) {
            setBatteryLifeResource(R.drawable.ic_battery3);
        } else if (intLevel > 75) {
            setBatteryLifeResource(R.drawable.ic_battery4);
        }
    }

    /**
     * This and the next two methods show or hide one status icon. They do nothing when the custom
     * status bar is off, and they also check for null because the icons exist only after
     * initTopBar.
     */
    public void updateBluetooth(boolean status) {
        if (!isStatusEnabled()) {
            return;
        }

        int state = status ? View.VISIBLE : View.GONE;
        if (null != iconBlueooth) {
            iconBlueooth.setVisibility(state);
        }
    }

    public void updateSilent(boolean status) {
        if (!isStatusEnabled()) {
            return;
        }

        int state = status ? View.VISIBLE : View.GONE;
        if (null != iconSilent) {
            iconSilent.setVisibility(state);
        }
    }

    public void updateRotate(boolean status) {
        if (!isStatusEnabled()) {
            return;
        }

        int state = status ? View.VISIBLE : View.GONE;
        if (null != iconRotate) {
            iconRotate.setVisibility(state);
        }
    }

    @Override
    public void onNetworkChange() {
        if (EmptyLayout.getInstance() != null) EmptyLayout.getInstance().updateWifi();
        if (!isStatusEnabled()) {
            return;
        }

        setResourceForNetwork(iconInternet);
        updateNetworkInformation();
    }

    /**
     * Wifi takes precedence over mobile data. For mobile, the icon comes from getNetworkType, and
     * a result of 0 keeps the current image. With neither connection, the icon becomes INVISIBLE,
     * which keeps its space in the bar.
     */
    public static void setResourceForNetwork(ImageView imageHolder) {
        if (null == imageHolder) return;
        // Any exception from the service lookups is swallowed, so the icon keeps its last state.
        try {
            ConnectivityManager connectionService = (ConnectivityManager) imageHolder.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            TelephonyManager telephonyManager = (TelephonyManager) imageHolder.getContext().getSystemService(Context.TELEPHONY_SERVICE);
            boolean networkDataServiceState = false;
            boolean wifiConnectionState = false;

            // a device without a mobile radio has no mobile network info
            NetworkInfo mobileInfo = connectionService.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            networkDataServiceState = mobileInfo != null && mobileInfo.isConnectedOrConnecting();

            wifiConnectionState = connectionService.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnectedOrConnecting();

            if (wifiConnectionState) {
                imageHolder.setImageResource(R.drawable.ic_stat_wifi);
                imageHolder.setVisibility(View.VISIBLE);

            } else if (networkDataServiceState) {

                int networkType = telephonyManager.getNetworkType();

                int resID = getNetworkType(networkType);

                if (resID != 0) {
                    imageHolder.setImageResource(resID);
                }
                imageHolder.setVisibility(View.VISIBLE);
            } else {
                imageHolder.setVisibility(View.INVISIBLE);
            }
        } catch (Exception e) {
            //Eat this
        }
    }

    @Override
    public void onTimeUpdate() {
        if (EmptyLayout.getInstance() != null) EmptyLayout.getInstance().onTimeUpdate();
    }

    /**
     * Signal is bucketed in steps of 20: 1 to 19 gives ic_stat_signal_1, and so on up to 80 or
     * more giving ic_stat_signal_5. For example, 45 gives ic_stat_signal_3. An absent SIM or a
     * signal of zero or below shows "no service" instead.
     */
    @Override
    public void onSignalStrenghtChange(int signal, int simState) {
        if (DEBUG) {
            Log.e(TAG, " state" + simState + signal);
        }
        if (!isStatusEnabled()) {
            return;
        }

        if (null == netWorkName) return;
        if (netWorkName != null) {
            if (simState == TelephonyManager.SIM_STATE_ABSENT || signal <= 0) {
                iconNetwork.setVisibility(View.GONE);
                netWorkName.setText(R.string.no_service);
            } else {
                iconNetwork.setVisibility(View.VISIBLE);
                String currentNetworkName = mTelephonyManager.getNetworkOperatorName();
                if (currentNetworkName == null) {
                    currentNetworkName = mTelephonyManager.getSimOperatorName();
                }
                if (currentNetworkName != null) {
                    netWorkName.setText(currentNetworkName);
                }
                if (DEBUG) {
                    Log.e(TAG + " network", signal + "");
                }

                if (signal > 0 && signal < 20) {
                    setNetworkImage(R.drawable.ic_stat_signal_1);
                } else if (signal >= 20 && signal < 40) {
                    setNetworkImage(R.drawable.ic_stat_signal_2);
                } else if (signal >= 40 && signal < 60) {
                    setNetworkImage(R.drawable.ic_stat_signal_3);
                } else if (signal >= 60 && signal < 80) {
                    setNetworkImage(R.drawable.ic_stat_signal_4);
                } else if (signal >= 80) {
                    setNetworkImage(R.drawable.ic_stat_signal_5);
                }
            }
        }
    }

    private void setNetworkImage(int imageResource) {
        if (null == iconNetwork) {
            return;
        }
        iconNetwork.setImageResource(imageResource);
    }

    @Override
    public boolean isStatusEnabled() {
        // A null preference, before openLayout has run, counts as enabled. After that, both the
        // visible and custom-status preferences must be on.
        return appPreference == null || (appPreference.isStatusBarVisible()
                && appPreference.isCustomStatus());
    }

    /**
     * Resumes the NeonView background and resets the normal layout, for example when the screen is
     * shown again.
     */
    public void start() {
        if (backgroundImageView instanceof NeonView) {
            NeonView neonView = (NeonView) backgroundImageView;
            neonView.init();
        }

        if (EmptyLayout.getInstance() != null) {
            EmptyLayout.getInstance().reset();
        }
    }

    /**
     * Pauses the NeonView background. This pairs with start.
     */
    public void stop() {
        if (backgroundImageView instanceof NeonView) {
            NeonView neonView = (NeonView) backgroundImageView;
            neonView.pause();
        }
    }

    /**
     * Brings the pager back to the middle page.
     */
    public void openLock() {
        if (mPager != null) {
            mPager.setCurrentItem(1);
        }
    }

    /**
     * Maps a TelephonyManager network type to an icon: ic_edge for the older types,
     * ic_stat_three_g for the UMTS, HSPA and EVDO family, and ic_stat_4g for LTE.
     */
    public static int getNetworkType(int networkType) {
        int resID = 0;
        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                resID = R.drawable.ic_edge;
                break;
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                resID = R.drawable.ic_stat_three_g;
                break;
            case TelephonyManager.NETWORK_TYPE_LTE:
                resID = R.drawable.ic_stat_4g;
                break;
            // Any unlisted type returns 0, which callers treat as "no icon change".
            default:
                break;
        }
        return resID;
    }
}

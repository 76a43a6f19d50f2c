/*
 * Builds the lock-screen view: a clock, a date, optional custom text, and a sliding-up panel. The
 * panel holds quick toggles, brightness and volume sliders, music controls, a torch, and shortcuts
 * that launch BlankActivity with a key. fromXml stores the context and the instance statically
 * before inflating, and onFinishInflate then binds the views, wires the listeners and registers
 * the player controller. initViews applies the user's preferences and calls openLayout, which
 * loads the system state into the toggles and sliders. A handler runnable polls playback to keep
 * the play button in step. closeLayout releases the torch camera and the player, and it runs on
 * detach, from closeSlider and from destror.
 */
package com.jalrilio.neon3d.neon.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jalrilio.neon3d.neon.BlankActivity;
import com.jalrilio.neon3d.neon.R;
import com.jalrilio.neon3d.neon.common.LockUtils;
import com.jalrilio.neon3d.neon.common.TypefaceHelper;
import com.jalrilio.neon3d.neon.lockscreen.ILocker;
import com.jalrilio.neon3d.neon.lockscreen.Locker;
import com.jalrilio.neon3d.neon.lockscreen.PlayerController;
import com.jalrilio.neon3d.neon.lockscreen.PlayerHelper;
import com.jalrilio.neon3d.neon.views.SlideTextView;
import com.jalrilio.neon3d.neon.views.ThreeStateButton;
import com.jalrilio.neon3d.neon.views.ThreeStateImageButton;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Acts as its own check-change listener; onFinishInflate registers it on the airplane, Wi-Fi,
 * Bluetooth and rotation toggles, and onCheckedChanged tells them apart by view id.
 */
public class EmptyLayout extends RelativeLayout implements ThreeStateImageButton.OnCheckedChangeListener {
    public final String TAG                     = "UnlockLayout";
    /**
     * Holds the instance most recently inflated by fromXml and is handed out by getInstance; each
     * fromXml call replaces it.
     */
    private static EmptyLayout layout;
    /**
     * Static context set by fromXml before inflation, so it is already in place when
     * onFinishInflate reads the ring mode and registers the player. Most system calls in this
     * class go through it rather than getContext().
     */
    private static Context             mContext;
    private        RelativeLayout      mRootView;
    private        TextView            mTvTime;
    private        TextView            mTvDate;
    private        View                mFrameCenter;
    public         SlidingUpPanelLayout mSlidingUpLayout;
    private        View                mLockTextView;
    /**
     * is24 and dateFormat keep these defaults until initViews copies the user's preferences;
     * onTimeUpdate reads both.
     */
    private        boolean             is24;
    /**
     * The default pattern gives the full weekday name, a comma, the full month name, a two-digit
     * day and a trailing space.
     */
    private        String              dateFormat   = "EEEE, MMMM dd ";
    private TextView mTvLockName;
    private ImageButton mIBFlash;
    /**
     * Torch state as this view last set it. onFlash flips it, and the camera shortcut clears it
     * before it launches.
     */
    private boolean     isFlashOn;
    private ImageView mImgSlideUp;
    public  ImageButton mIBAlarm;
    public  ImageButton mIBCalc;
    public  ImageButton mIbCamera;
    private ImageView    mImgArrow;
    private SeekBar      mSeekVolume;
    private FrameLayout  mFrameCameraParent;
    /**
     * Created on the thread that constructs the view, so the play-button polling runs on that
     * thread's looper.
     */
    private Handler      mHandler     = new Handler();
    /**
     * Built in init; it reschedules itself while music plays and stops itself when music stops.
     */
    private Runnable     mPlayRunnable;
    private SeekBar mSeekBrightness;
    private AudioManager audioManager;
    private ImageView mImgPrevMusic;
    private ThreeStateImageButton mTIBPlayPause;
    private ImageView mImgNextMusic;
    private TextView                    mTvSongName;
    /**
     * Anonymous PlayerController built in onFinishInflate. reset registers it, and closeLayout and
     * closeSlider unregister it.
     */
    private PlayerController            musicController;
    private ThreeStateButton            ckbLayoutSlideupMute;
    private ThreeStateImageButton       mTIBWifi;
    private ThreeStateImageButton       mTIBAirplane;
    private ThreeStateImageButton       mTIBBluetooth;
    private ThreeStateImageButton       mTIBOrientation;
    private LinearLayout                linSlideBottom;

    /**
     * Every constructor calls init, so the polling runnable exists as soon as the view does; child
     * views are bound only later, in onFinishInflate.
     */
    public EmptyLayout(Context context) {
        super(context);
        init();
    }

    public EmptyLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public EmptyLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public EmptyLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    //get instance camera
    public Camera getCamera() {
        return camera;
    }

    /**
     * release the camera if it is open
     */
    public void releaseCamera() {
        // Nulling the field after release lets startFlashLight open a fresh Camera the next time
        // the torch is turned on.
        if (camera != null) {
            camera.release();
            camera = null;
        }
    }

    //init variable
    public void init() {
        // While music is active, the runnable makes sure the play button is checked and runs again
        // after 500 ms. Once music stops, it clears any queued copies, unchecks the button and
        // ends, so polling resumes only through updatePlayButtonImage.
        mPlayRunnable = new Runnable() {
            @Override
            public void run() {
                // audioManager is assigned in openLayout, so the runnable relies on openLayout
                // having run before its first scheduled run.
                if (audioManager.isMusicActive()) {
                    if (!mTIBPlayPause.isChecked())
                        mTIBPlayPause.setChecked(true);
                    mHandler.postDelayed(mPlayRunnable, 500);
                } else {
                    // Removing the callbacks here also drops a second copy that
                    // updatePlayButtonImage may have queued, leaving no poll pending.
                    mHandler.removeCallbacks(mPlayRunnable);
                    mHandler.removeMessages(0);
                    if (mTIBPlayPause.isChecked())
                        mTIBPlayPause.setChecked(false);
                }
            }
        };
    }

    /**
     * Launches BlankActivity with the given key, first finishing any BlankActivity that is already
     * running so only one is open. Calculator and alarm stay unclickable until enable() runs,
     * while the camera button is made clickable again before this method returns.
     */
    private void startActivity(String key) {
        mIBCalc.setClickable(false);
        mIBAlarm.setClickable(false);
        mIbCamera.setClickable(false);

        if (BlankActivity.getInstance() != null) {
            BlankActivity.getInstance().onFinish();
        }

        Intent blank = new Intent(mContext, BlankActivity.class);
        // FLAG_ACTIVITY_NEW_TASK is required when an activity is started from a context that is
        // not an Activity, and mContext is only known to be a Context.
        blank.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        blank.putExtra("key", key);
        mContext.startActivity(blank);

        mIbCamera.setClickable(true);

        // Play polling stops while the other activity is in front; enable() restarts it.
        mHandler.removeCallbacks(mPlayRunnable);
    }

    /**
     * Undoes the button lock that startActivity sets and schedules a playback check 5 s later
     * through updatePlayButtonImage.
     */
    public void enable() {
        updatePlayButtonImage();
        mIBCalc.setClickable(true);
        mIBAlarm.setClickable(true);
        mIbCamera.setClickable(true);
    }

    // sync the wifi toggle with the system wifi state
    public void updateWifi() {
        // The null check is there because the toggle is bound only in onFinishInflate.
        if (mTIBWifi != null) {
            mTIBWifi.setChecked(LockUtils.SystemUtil.isWifiEnble(mContext));
        }
    }

    // event on click flash icon
    private void onFlash() {
        // check phone has flash light system or not
        if (!LockUtils.SystemUtil.isFlashSupported(mContext.getPackageManager())) {
            // On a device with no flash, a notice replaces the lock-name text for 3000 ms, then
            // the original text returns, and the torch is never touched.
            findViewById(R.id.tv_no_flash).setVisibility(VISIBLE);
            findViewById(R.id.tvname).setVisibility(GONE);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    findViewById(R.id.tv_no_flash).setVisibility(GONE);
                    findViewById(R.id.tvname).setVisibility(VISIBLE);
                }
            }, 3000);
            return;
        }

        // check and turn on flash light
        if (!isFlashOn) {
            // Because run() is called directly rather than start(), the icon change runs inside
            // the posted runnable on this handler's looper, not on a new thread.
            new Handler().post(new Runnable() {
                public void run() {
                    new Thread(new Runnable() {
                        public void run() {
                            mIBFlash.setImageResource(R.drawable.ic_slide_flash_selected);
                        }
                    }).run();
                }
            });
            startFlashLight(true);
            isFlashOn = true;
        } else { // turn off flash light
            new Handler().post(new Runnable() {
                public void run() {
                    new Thread(new Runnable() {
                        public void run() {
                            mIBFlash.setImageResource(R.drawable.ic_slide_flash_normal);
                        }
                    }).run();
                }
            });
            startFlashLight(false);
            isFlashOn = false;
        }
    }

    /**
     * Creates the view this way so that mContext is set before inflation, since onFinishInflate
     * already uses it. Passing false inflates without attaching to parent, which only supplies
     * layout params. Each call replaces the static instance.
     */
    public static EmptyLayout fromXml(Context context, ViewGroup parent) {
        mContext = context;
        layout = (EmptyLayout) LayoutInflater.from(context).inflate(R.layout.layout_lockerempty, parent, false);
        return layout;
    }

    public static EmptyLayout getInstance() {
        return layout;
    }

    // update time view alpha
    void updateTimeAlpha(float alpha) {
        // View.setAlpha arrived in Honeycomb, so older versions skip the fade and the clock stays
        // fully opaque.
        if (LockUtils.API < Build.VERSION_CODES.HONEYCOMB) {
            return;
        }
        mFrameCenter.setAlpha(alpha);
        mTvTime.setAlpha(alpha);
        mTvLockName.setAlpha(alpha);
        mTvDate.setAlpha(alpha);
    }

    /**
     * The slide listener calls this with true on every drag step and with false once the panel is
     * fully expanded. Hiding the clock is also when the quick toggles, ring mode included, are
     * re-read from the system, so they are current when the panel is open.
     */
    void showTime(boolean show) {
        if (show) {
            mFrameCenter.setVisibility(View.VISIBLE);
            mTvTime.setVisibility(View.VISIBLE);
            mTvLockName.setVisibility(View.VISIBLE);
            mTvDate.setVisibility(View.VISIBLE);
        } else {
            mTIBWifi.setChecked(LockUtils.SystemUtil.isWifiEnble(mContext));
            // The airplane toggle is read only below Jelly Bean MR1, matching onFinishInflate,
            // which hides the toggle from that version on.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                mTIBAirplane.setChecked(LockUtils.SystemUtil.isAirplaneModeOn(mContext));
            }
            ckbLayoutSlideupMute.setState(LockUtils.SystemUtil.getRingMode(mContext));
            mTIBBluetooth.setChecked(LockUtils.SystemUtil.isBluetoothEnble());
            mTIBOrientation.setChecked(LockUtils.SystemUtil.isAutoOrientaitonEnable(mContext));
            mFrameCenter.setVisibility(View.INVISIBLE);
            mTvTime.setVisibility(View.INVISIBLE);
            mTvLockName.setVisibility(View.INVISIBLE);
            mTvDate.setVisibility(View.INVISIBLE);

        }
    }

    public boolean isRegistered = false;

    /**
     * Releases the torch camera and unregisters the player. Exceptions are printed, not thrown, so
     * isRegistered is cleared only if both steps succeed, while clearFocus always runs.
     */
    public void closeLayout() {
        try {
            releaseCamera();
            if (musicController != null)
                musicController.unregister(mContext);
            isRegistered = false;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        clearFocus();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Detaching from the window tears the view down the same way closeLayout does, so the
        // camera is released even if no explicit close happened.
        closeLayout();
        isRegistered = false;
    }

    /**
     * Opened lazily by startFlashLight; it is null whenever the torch is off, since turning the
     * torch off releases it.
     */
    public Camera camera;

    // turn on and turn off flash light
    public void startFlashLight(boolean on) {
        try {
            if (camera == null) {
                camera = Camera.open();
            }
            Camera.Parameters parameters = camera.getParameters();
            if (on) {
                Log.i("info", "torch is turn on!");
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                camera.setParameters(parameters);
                if (LockUtils.API >= Build.VERSION_CODES.HONEYCOMB) {
                    // setPreviewTexture exists from Honeycomb on; an off-screen SurfaceTexture
                    // gives the preview a target without any visible surface.
                    SurfaceTexture mPreviewTexture = new SurfaceTexture(0);
                    camera.setPreviewTexture(mPreviewTexture);
                }

                camera.startPreview();
            } else {
                Log.i("info", "torch is turn off!");

                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                camera.setParameters(parameters);
                camera.stopPreview();
                // other apps may take the camera while the torch is off; turning it on opens it again
                releaseCamera();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onCheckedChanged(ThreeStateImageButton button, boolean isChecked) {
        if (button.getId() == R.id.cb_slideup_plane) {
            // After airplane mode changes, the Wi-Fi toggle is re-read from the system rather than
            // left as it was.
            LockUtils.SystemUtil.setAirPlaneMode(mContext, isChecked);
            updateWifi();
        } else if (button.getId() == R.id.cb_slideup_wifi) {
            LockUtils.SystemUtil.toggleWiFi(mContext, isChecked);
        } else if (button.getId() == R.id.cb_slideup_bluetooth) {
            LockUtils.SystemUtil.setBluetooth(isChecked);
            // Locker is told the new Bluetooth state only when an instance exists; if none does,
            // the toggle just changes the system setting.
            if (Locker.getInsntance() != null) {
                Locker.getInsntance().updateBluetooth(isChecked);
            }
        } else if (button.getId() == R.id.cb_slideup_orientation) {
            try {
                // If setting rotation throws, Locker is not notified, and the catch below restores
                // the toggle.
                LockUtils.SystemUtil.setAutoOrientationEnabled(mContext, isChecked);
                if (Locker.getInsntance() != null) {
                    Locker.getInsntance().updateAutoRotation(isChecked);
                }
            } catch (Exception ex) {
                // not applied: the toggle goes back to the system's setting
                button.setChecked(LockUtils.SystemUtil.isAutoOrientaitonEnable(mContext));
            }
        }
    }

    @Override
    protected void onFinishInflate() {
        // Binds every child view and wires its listeners. It relies on the static mContext, so the
        // view must come from fromXml and not from direct inflation.
        super.onFinishInflate();
        mRootView = findViewById(R.id.rl_root_unlock_rootview);
        mTvTime = findViewById(R.id.tv_clock);
        mTvDate = findViewById(R.id.tv_date);
        mLockTextView = findViewById(R.id.tv_slide_text);
        mTvLockName = findViewById(R.id.tv_lockName);
        mSlidingUpLayout = findViewById(R.id.sp_unlock);
        mTvSongName = findViewById(R.id.tv_music_name_song);
        mTIBAirplane = findViewById(R.id.cb_slideup_plane);
        mTIBWifi = findViewById(R.id.cb_slideup_wifi);

        mTIBBluetooth = findViewById(R.id.cb_slideup_bluetooth);
        mTIBOrientation = findViewById(R.id.cb_slideup_orientation);
        linSlideBottom = findViewById(R.id.lin_slide_bottom);
        // From Jelly Bean MR1 on, the airplane toggle is hidden, and every other airplane path
        // here is guarded by the same version check.
        if (LockUtils.API >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            mTIBAirplane.setVisibility(View.GONE);
        }
        ckbLayoutSlideupMute = findViewById(R.id.ckb_layout_slideup_mute);
        mSeekBrightness = findViewById(R.id.sb_slideup_brightness);
        mImgArrow = findViewById(R.id.img_layout_slideup_arrow);
        mIBFlash = findViewById(R.id.im_slideup_flash);
        mImgSlideUp = findViewById(R.id.img_layout_unlock_slideup);
        mIBAlarm = findViewById(R.id.im_slideup_timmer);
        mIBCalc = findViewById(R.id.im_slideup_calculator);
        mIbCamera = findViewById(R.id.im_slideup_camera);
        mFrameCameraParent = findViewById(R.id.frl_layout_slideup_cameraheight);
        mSeekVolume = findViewById(R.id.sb_slideup_volumn);
        mFrameCenter = findViewById(R.id.frl_layout_unlock__center_view);
        mImgPrevMusic = findViewById(R.id.btn_slide_music_prev);
        mTIBPlayPause = findViewById(R.id.tbtn_slide_music_play);
        mImgNextMusic = findViewById(R.id.btn_slide_music_next);
        mImgPrevMusic.setOnClickListener(onMusicClickedListener);
        mTIBPlayPause.setOnClickListener(onMusicClickedListener);
        mImgNextMusic.setOnClickListener(onMusicClickedListener);
        mIBFlash.setOnClickListener(onClickListener);
        mIBAlarm.setOnClickListener(onClickListener);
        mIBCalc.setOnClickListener(onClickListener);
        mIbCamera.setOnClickListener(onClickListener);
        mTIBAirplane.setOnCheckedChangeListener(this);
        mTIBWifi.setOnCheckedChangeListener(this);
        mTIBBluetooth.setOnCheckedChangeListener(this);
        mTIBOrientation.setOnCheckedChangeListener(this);
        // A range of 0 to 255 matches the system screen-brightness setting, so slider progress is
        // passed to setBrightness unchanged.
        mSeekBrightness.setMax(255);
        ckbLayoutSlideupMute.setOnRingStateChangeListener(new ThreeStateButton.IRingStateChangeListener() {

            @Override
            public void onStateChanged(int state) {
                int resId = R.drawable.ic_mode_ring;
                // Each ringer mode shows its own icon (silent the mute icon); any other value keeps
                // the ring icon. Only silent is reported to Locker as silent.
                switch (state) {
                    case AudioManager.RINGER_MODE_SILENT:
                        resId = R.drawable.ic_mode_mute;

                        break;
                    case AudioManager.RINGER_MODE_VIBRATE:
                        resId = R.drawable.ic_mode_vibrate;
                        break;
                    case AudioManager.RINGER_MODE_NORMAL:
                        resId = R.drawable.ic_mode_ring;
                        break;

                    default:
                        break;
                }
                if (resId != 0) {
                    ckbLayoutSlideupMute.setImageResource(resId);
                }
                if (Locker.getInsntance() != null) {
                    Locker.getInsntance().updateSilent(state == AudioManager.RINGER_MODE_SILENT);
                }
            }
        });
        ckbLayoutSlideupMute.setState(LockUtils.SystemUtil.getRingMode(mContext));

        mRootView.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // While the panel is expanded, a touch on the root collapses it and is consumed.
                if (isPanelExpanded) {
                    mSlidingUpLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                    return true;
                }
                return false;
            }
        });

        // Drag steps fade the clock and drive Locker's blur; the final state decides whether the
        // clock or the toggles are refreshed.
        mSlidingUpLayout.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {

            @Override
            public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState,
                                            SlidingUpPanelLayout.PanelState newState) {
                if (newState == SlidingUpPanelLayout.PanelState.COLLAPSED) {
                    // Collapsing brings back the slide-up hint; expanding hides the clock, and
                    // showTime(false) refreshes the toggles.
                    isPanelExpanded = false;

                    updateMusicLayout();
                    mImgSlideUp.setVisibility(VISIBLE);
                } else if (newState == SlidingUpPanelLayout.PanelState.EXPANDED) {
                    isPanelExpanded = true;
                    mImgArrow.setImageResource(R.drawable.ic_slide_arrow);
                    updateMusicLayout();
                    showTime(false);
                }
            }

            @Override
            public void onPanelSlide(View panel, float slideOffset) {
                // Alpha follows one minus the offset: at offset 0.25 the clock is at 0.75, and at
                // 1 it is fully transparent.
                updateTimeAlpha(1 - slideOffset);
                showTime(true);
                mImgArrow.setImageResource(R.drawable.ic_slide_arrow_scroll);
                mImgSlideUp.setVisibility(GONE);
                // Past the halfway point the slide text hides, and below it the text shows; an
                // offset of exactly 0.5 leaves it as it was.
                if (slideOffset > 0.5) {
                    mLockTextView.setVisibility(GONE);
                }
                if (slideOffset < 0.5) {
                    mLockTextView.setVisibility(VISIBLE);
                }
                // Unlike the other Locker calls, this one has no null check, so a Locker instance
                // must exist whenever the panel is dragged.
                Locker.getInsntance().updateBlur(slideOffset);
            }
        });

        musicController = new PlayerController() {
            @Override
            public void onTrackChanged(String title) {
                // Selecting the song TextView lets a marquee scroll a long title. A null title
                // leaves the previous text in place.
                mTvSongName.setSelected(true);

                if (title != null) {
                    mTvSongName.setText(title);
                }
            }
        };
        // Registered once at inflation; reset registers it again after closeSlider or closeLayout
        // has unregistered it.
        musicController.register(mContext);
    }

    //init layout empty, set colors and msg
    public void initViews(final ILocker lockView) {
        // A null lockView leaves the view unconfigured, and openLayout is skipped too, so
        // audioManager stays unset.
        if (lockView == null) return;
        openLayout();
        mTvTime.setTextColor(lockView.getPreferenceHelper().getTimeTextColor());
        mTvDate.setTextColor(lockView.getPreferenceHelper().getDateTextColor());
        TextView customText = mTvLockName;
        if (lockView.getPreferenceHelper().isCustomText()) {
            customText.setVisibility(View.VISIBLE);
            customText.setTextColor(lockView.getPreferenceHelper().getStatusTextColor());
            customText.setText(lockView.getPreferenceHelper().getLockScreenText());
        } else {
            customText.setVisibility(View.GONE);
        }
        // Above Honeycomb the slide text is a SlideTextView with its animation started; otherwise
        // it is set as plain text with a ">" prefix. Each cast needs the layout to supply the
        // matching view type.
        if (LockUtils.API > Build.VERSION_CODES.HONEYCOMB) {
            ((SlideTextView) mLockTextView).setText(lockView.getPreferenceHelper().getSliderLock());
            ((SlideTextView) mLockTextView).setStart(true);
        } else {
            ((TextView) mLockTextView).setText(">" + lockView.getPreferenceHelper().getSliderLock());
        }

        mTvTime.setTypeface(TypefaceHelper.get(mContext, "time_font.ttf"));
        mTvDate.setTypeface(TypefaceHelper.get(mContext, "date_font.ttf"));
        is24 = lockView.getPreferenceHelper().isIs24();
        // The preference is used directly as a SimpleDateFormat pattern, so an invalid one makes
        // onTimeUpdate throw IllegalArgumentException.
        dateFormat = lockView.getPreferenceHelper().getFormatName();
        onTimeUpdate();
    }

    //time format
    public void onTimeUpdate() {
        mTvTime.setText(LockUtils.TimeUtils.getTimeAsString(is24));
        // Locale.US makes day and month names English whatever the device locale is.
        SimpleDateFormat date = new SimpleDateFormat(dateFormat, Locale.US);
        String formattedDate = date.format(new Date());
        mTvDate.setText(formattedDate);
    }

    /**
     * Loads the current system state into the panel and wires the brightness and volume controls.
     * initViews calls it, and it needs a live Locker instance for the soft-key check.
     */
    public void openLayout() {
        // audioManager is first set here; the polling runnable, the volume slider and the play
        // button all depend on it.
        audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        if (LockUtils.SoftKeyHelper.hasSoftKeys(mContext, Locker.getInsntance().getWindowManager())) {
            // With on-screen soft keys, the hint, slide text, camera row and bottom bar get fixed
            // margins and heights in dp, converted to pixels for this screen density.
            RelativeLayout.LayoutParams params = (LayoutParams) mImgSlideUp.getLayoutParams();
            params.bottomMargin = (int) LockUtils.DpiUtil.dipToPx(mContext, 15);
            mImgSlideUp.setLayoutParams(params);

            LayoutParams params1 = (LayoutParams) mLockTextView.getLayoutParams();
            params1.bottomMargin = (int) LockUtils.DpiUtil.dipToPx(mContext, 70);
            mLockTextView.setLayoutParams(params1);

            LinearLayout.LayoutParams params3 = (LinearLayout.LayoutParams) mFrameCameraParent.getLayoutParams();
            params3.height = (int) LockUtils.DpiUtil.dipToPx(mContext, 70);
            mFrameCameraParent.setLayoutParams(params3);


            LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams) linSlideBottom.getLayoutParams();
            params2.bottomMargin = (int) LockUtils.DpiUtil.dipToPx(mContext, 10);
            linSlideBottom.setLayoutParams(params2);

            // Posting the panel-height change makes it run on the UI thread after the pending
            // layout work, not in the middle of it.
            mSlidingUpLayout.post(new Runnable() {
                                      @Override
                                      public void run() {
                                          if (mSlidingUpLayout != null) {
                                              mSlidingUpLayout.setPanelHeight((int) LockUtils.DpiUtil.dipToPx(mContext, 60));
                                          }
                                      }
                                  }

            );


        }

        // Toggles are only ever checked here, never unchecked, so a toggle left checked from
        // earlier stays checked even if the feature is now off.
        if (LockUtils.SystemUtil.isWifiEnble(mContext)) {
            mTIBWifi.setChecked(true);
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if (LockUtils.SystemUtil.isAirplaneModeOn(mContext)) {
                mTIBAirplane.setChecked(true);
            }
        }

        if (LockUtils.SystemUtil.isBluetoothEnble()) {
            mTIBBluetooth.setChecked(true);
        }

        if (LockUtils.SystemUtil.isAutoOrientaitonEnable(mContext)) {
            mTIBOrientation.setChecked(true);
        }

        mSeekBrightness.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags above 10 change the brightness, so the slider never sets the
                // screen below 11 of 255; a drag to 8, for example, is ignored.
                if (progress > 10) {
                    if (fromUser) {
                        LockUtils.SystemUtil.setBrightness(getContext(), progress);
                    }
                }
            }
        });

        final ImageView imageBright = findViewById(R.id.imageView2);
        imageBright.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap switches auto brightness off or on. Switching to manual enables the slider
                // and loads the current level; switching to auto disables the slider.
                if (LockUtils.SystemUtil.isAutoBrightness(mContext)) {
                    LockUtils.SystemUtil.setAutoBrightness(mContext, false);
                    mSeekBrightness.setEnabled(true);
                    mSeekBrightness.setProgress(LockUtils.SystemUtil.getBrightness(mContext));
                    imageBright.setImageResource(R.drawable.ic_brightness_plus);
                } else {
                    imageBright.setImageResource(R.drawable.ic_auto_brightness);
                    LockUtils.SystemUtil.setAutoBrightness(mContext, true);
                    mSeekBrightness.setEnabled(false);
                }
            }

        });

        // The initial slider state follows the system: disabled under auto brightness, otherwise
        // showing the current level.
        if (LockUtils.SystemUtil.isAutoBrightness(mContext)) {

            mSeekBrightness.setEnabled(false);
            imageBright.setImageResource(R.drawable.ic_auto_brightness);
        } else
            mSeekBrightness.setProgress(LockUtils.SystemUtil.getBrightness(mContext));

        requestFocus();
        requestLayout();

        // The slider range follows the music stream's maximum. Every progress change, including
        // programmatic setProgress from updateSeekbarVolumn, is written back with flags 0, so no
        // system volume panel appears.
        mSeekVolume.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        mSeekVolume.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        mSeekVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
            }
        });
        if (audioManager.isMusicActive()) {
            // The placeholder text "Music" becomes the now-playing string when playback is already
            // active; any real title is kept.
            if (mTvSongName != null && mTvSongName.getText().equals("Music")) {
                mTvSongName.setText(R.string.now_playing);
            }
        }
        updatePlayButtonImage();
    }

    /**
     * Cancels any queued poll and schedules a single one 5000 ms later, so after a command the
     * play button is re-checked then, rather than immediately.
     */
    public void updatePlayButtonImage() {
        if (mHandler != null && mPlayRunnable != null) {
            mHandler.removeCallbacks(mPlayRunnable);
            mHandler.removeMessages(0);
            mHandler.postDelayed(mPlayRunnable, 5000);
        }
    }

    public void updateSeekbarVolumn() {
        // audioManager is set in openLayout, so calling this before openLayout has run throws.
        if (mSeekVolume != null)
            mSeekVolume.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    /**
     * Unregisters the player, releases the camera through closeLayout, and collapses the panel; it
     * does nothing if the view was never inflated.
     */
    public void closeSlider() {
        if (mSlidingUpLayout != null) {
            if (musicController != null)
                musicController.unregister(mContext);
            closeLayout();
            mSlidingUpLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        }
    }

    /**
     * Undoes closeSlider: it collapses the panel, registers the player again, and schedules a
     * playback check.
     */
    public void reset() {
        if (mSlidingUpLayout != null) {
            mSlidingUpLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            if (musicController != null)
                musicController.register(mContext);
            updatePlayButtonImage();
        }

    }

    public OnClickListener onMusicClickedListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.btn_slide_music_prev) {
                PlayerHelper.applyCommand(mContext, "previous");
                updatePlayButtonImage();

            } else if (v.getId() == R.id.btn_slide_music_next) {
                PlayerHelper.applyCommand(mContext, "next");
                updatePlayButtonImage();

            } else {
                if (v.getId() == R.id.tbtn_slide_music_play) {
                    // Play or pause is chosen from whether music is playing at tap time, not from
                    // the button's checked state.
                    String cmd = "play";
                    if (audioManager.isMusicActive())
                        cmd = "pause";
                    PlayerHelper.applyCommand(mContext, cmd);
                    updatePlayButtonImage();

                }

            }
        }
    };

    // brings the play button in step with the player at once; the polling keeps it so
    public void updateMusicLayout() {
        // audioManager is null until openLayout runs, and in that case the button is left alone.
        if (audioManager != null) {
            mTIBPlayPause.setChecked(audioManager.isMusicActive());
        }
    }

    // the lock is going away: stop the play polling and let go of the camera and the player
    public void destror() {
        // Removing the queued poll first stops the runnable from running after teardown.
        mHandler.removeCallbacks(mPlayRunnable);
        closeLayout();
    }

    /**
     * Set only by the panel state listener, and read by the root touch listener to decide whether
     * a touch collapses the panel.
     */
    private boolean isPanelExpanded = false;
    private OnClickListener onClickListener = new OnClickListener() {
        // on click camera, calc, alarm, flash
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.im_slideup_flash) {
                onFlash();
            } else if (v.getId() == R.id.im_slideup_calculator) {
                startActivity("open_calculator");
            } else if (v.getId() == R.id.im_slideup_timmer) {
                startActivity("open_alarm");
            } else if (v.getId() == R.id.im_slideup_camera) {

                // A lit torch holds the camera, so the torch is switched off and the camera
                // released before the camera shortcut launches.
                if (isFlashOn) {
                    mIBFlash.setImageResource(R.drawable.ic_slide_flash_normal);
                    startFlashLight(false);
                    isFlashOn = false;
                    releaseCamera();

                }

                // Calculator and alarm stay unclickable after this until enable() is called, as
                // they do for the other shortcuts.
                startActivity("open_camera");

            }
        }
    };
}

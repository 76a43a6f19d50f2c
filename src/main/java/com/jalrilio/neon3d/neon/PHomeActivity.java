/*
 * Runs the home screen of a lock-screen app. On each launch it checks runtime permissions, overlay
 * access and whether the policy was accepted. If the policy was not accepted, or something is
 * still missing, it shows a welcome panel whose button walks the user through each missing grant
 * before enabling the lock. It always builds a slide-up settings panel from inflated rows. Each
 * row's number is its view id, and a switch row's checkbox gets that number plus 100, so onClick
 * dispatches on row ids and onCheckedChanged on checkbox ids, both writing through the shared
 * PreferencesHelper. Results from system screens and sub-screens come back through
 * onActivityResult by request code.
 */
package com.jalrilio.neon3d.neon;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.jalrilio.neon3d.neon.common.ColorPickerDialog;
import com.jalrilio.neon3d.neon.common.EditDialog;
import com.jalrilio.neon3d.neon.common.FingerPrintManager;
import com.jalrilio.neon3d.neon.common.ImageHelper;
import com.jalrilio.neon3d.neon.common.LockUtils;
import com.jalrilio.neon3d.neon.common.MobileInfoUtils;
import com.jalrilio.neon3d.neon.common.PreferencesHelper;
import com.jalrilio.neon3d.neon.lockscreen.NotificationView;
import com.jalrilio.neon3d.neon.services.LockActivity;
import com.jalrilio.neon3d.neon.services.RebootReceiver;
import com.jalrilio.neon3d.neon.services.ScreenRecieverService;
import com.jalrilio.neon3d.neon.views.AppNextBanner;
import com.jalrilio.neon3d.neon.views.NeonView;
import com.larswerkman.holocolorpicker.ColorPicker;
import com.startapp.sdk.adsbase.StartAppSDK;
import com.yalantis.ucrop.Crop;

import java.util.ArrayList;
import java.util.List;

/**
 * Abstract base activity; subclasses supply the intents for the security and wallpaper screens. It
 * is the click and checked-change listener for every generated settings row, so both callbacks
 * must stay in step with the ids handed out in initSlider.
 */
public abstract class PHomeActivity extends Activity implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener {
    /**
     * Containers for the settings groups; rows are added in initSlider and found again later by id
     * through these parents.
     */
    private LinearLayout linLock;
    private LinearLayout linClock;
    private LinearLayout linStatus;
    private LinearLayout linStatusBar;
    private LinearLayout linTheme;
    private LinearLayout linOthers;

    private ImageButton ibSettings;
    private ImageButton imageNotification;
    private ImageView image;
    private TextView tvLock;

    /**
     * Set in initSlider, which onCreate calls before any handler can run; every preference read
     * and write in this class goes through it.
     */
    private PreferencesHelper preferenceHelper;
    /**
     * Request code for the notification-listener settings screen; its result resyncs row 8 with
     * the real listener state.
     */
    private int REQUEST_OPEN_NOTIFICATIONSETTINGS = 267;

    /**
     * Rebuilt by askablePermission on each call: ask holds permissions that can still be requested
     * through the system dialog, disabled those that can only be granted from the app's settings
     * page.
     */
    private final List<String> ask = new ArrayList<>();
    private final List<String> disabled = new ArrayList<>();
    /**
     * Starts true so that below Android M, where askablePermission does not check overlays, the
     * overlay requirement counts as met.
     */
    private boolean hasWindowPermission = true;
    private Toast toast;

    /**
     * Cancels the previous toast first, so rapid toggles replace the message instead of queuing
     * several.
     */
    private void showMessage(String string) {
        if(toast!=null)
            toast.cancel();
        toast = Toast.makeText(this,string,Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * color1 marks the lock-disabled look of the icon and label, color2 the enabled look.
     */
    int color1 = 0xfffe0f0f;
    int color2 = 0xff0cfe0c;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate, so the ad SDK is initialised before the layout is
        // inflated.
        StartAppSDK.init(this, "YOUR_STARTAPP_APP_ID", false);
        //  call the super class onCreate to complete the creation of activity like
        //  the view hierarchy
        super.onCreate(savedInstanceState);
        // From Lollipop on, a translucent status bar lets the layout draw behind it; older
        // versions skip the flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        setContentView(R.layout.activity_home);
        AdContainer.init(this);
            image = findViewById(R.id.image_icon);
            tvLock = findViewById(R.id.tv_lock);
            // initSlider must run before the welcome branch below, because onAgreed and the row
            // handlers use preferenceHelper and the views it looks up.
            initSlider();
            RebootReceiver.initNotification(getApplicationContext());
        askablePermission();

        // passed requires no requestable permission, no permanently refused one and overlay
        // access; write-settings access is not part of it here and is checked only when the button
        // is pressed.
        boolean passed = ask.size() <= 0 && disabled.size() <= 0 && hasWindowPermission;
        // The welcome panel is skipped only when the policy was accepted earlier (onAgreed stores
        // the flag) and permissions still pass; otherwise it appears again even for a returning
        // user, for example after a permission was revoked.
        if(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("policy_accepted_new",false) && passed){
            findViewById(R.id.welcome).setVisibility(View.GONE);
            AppReviewDialog.Builder rb = new AppReviewDialog.Builder(PHomeActivity.this);
            // Threshold 4 and session 5 go to the review dialog builder; feedback submitted
            // through its form is routed to onFeedback.
            rb.threshold(4).session(5)
                    .onRatingBarFormSumbit(new AppReviewDialog.RatingDialogFormListener() {
                        @Override
                        public void onFormSubmitted(String feedback) {
                            onFeedback(PHomeActivity.this, feedback);
                        }
                    }).build().show();
        }else {
            setText();
            findViewById(R.id.permission_text).setVisibility(passed ? View.GONE : View.VISIBLE);
            ((Button)findViewById(R.id.btn_done)).setText(passed ? "Let's GO" : "Allow Permssion");
            // Each press refreshes the permission lists and handles only the first unmet
            // requirement, in this order: permanently refused permissions, requestable ones,
            // overlay, write settings; onAgreed runs only when all are met. Example: with CAMERA
            // not granted and overlay missing, the first press opens the system permission dialog,
            // and the overlay alert follows from onRequestPermissionsResult.
            findViewById(R.id.btn_done).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    askablePermission();
                    if (disabled.size() > 0) {
                        showPermissionAlert();
                    } else if (ask.size() > 0) {
                        // Clears the first-time flag before the request, so a later refusal with
                        // no rationale is classed as DISABLE and routed to the app settings page
                        // rather than requested again.
                        PermissionHelper.firstTimeAskingPermission(PHomeActivity.this, false);
                        ActivityCompat.requestPermissions(PHomeActivity.this, ask.toArray(new String[0]), 33331);
                    } else if (!hasWindowPermission) {
                        showAlertWindow();
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(getApplicationContext())) {
                        settingPermission();
                    } else {
                        onAgreed(v);
                    }
                }
            });
            findViewById(R.id.welcome).setVisibility(View.VISIBLE);
            // Animated preview behind the welcome panel; Glide loads the wallpaper as a bitmap and
            // hands it to the view when ready, and resume then starts the view.
            final NeonView guide = findViewById(R.id.blur_image_guide);
            Glide.with(this).asBitmap().load(R.drawable.lock_wallpaper_10).into(new CustomTarget<Bitmap>() {
                @Override
                public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                    guide.setImageBitmap(resource);
                    guide.resume();
                }
                @Override
                public void onLoadCleared(Drawable placeholder) {}
            });
        }
    }

    /**
     * Shown when a permission can no longer be requested through the system dialog; Allow opens
     * this app's details page in system settings and Cancel closes the activity.
     */
    private void showPermissionAlert() {
        new AlertDialog.Builder(this)
                .setTitle("Requires Permission!!")
                .setMessage("This Lock Screen App requires permissions that is only used for app functions,We do not save or store any personal data,Proceed to allow Permission from Settings.")
                .setPositiveButton("Allow", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try{
                            final Intent i = new Intent();
                            i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            i.setData(Uri.fromParts("package",PHomeActivity.this.getPackageName(),null));
                            startActivity(i);
                        }catch (Exception ignored){}
                    }
                }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        })
                .create().show();
    }

    /**
     * Explains overlay access; Proceed opens the system overlay screen for this package with
     * request code 12, whose result leads on to the write-settings request, and Cancel finishes
     * the activity.
     */
    private void showAlertWindow() {
        new AlertDialog.Builder(this)
                .setTitle("Need \"Draw over other Apps\" & \"Modify settings\" Permission")
                .setMessage("You also need to permit drawing over other apps to show Lock Screen & write settings to for quick control,Please proceed by allow")
                .setPositiveButton("Proceed", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            Intent intent = new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION", Uri.parse("package:" + getPackageName()));
                            startActivityForResult(intent, 12);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        })
                .create().show();
    }

    /**
     * Lists are cleared first, so stale entries never survive a refresh. They are filled and the
     * overlay flag refreshed only on Android M and above; on older versions both lists stay empty
     * and hasWindowPermission keeps its last value. DENY (refused once, rationale available) is
     * treated like ASK, so it is requested again.
     */
    private void askablePermission() {
        ask.clear();
        disabled.clear();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasWindowPermission = Settings.canDrawOverlays(getApplicationContext());
            String[] permissions = new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.GET_ACCOUNTS,
                    Manifest.permission.CAMERA};

            // Each of the four permissions is classified by PermissionHelper; anything not
            // PERMITTED ends up in exactly one of the two lists.
            for (String per : permissions) {
                PermissionHelper.PermissionState state = PermissionHelper.checkPermission(this, per);
                if (state == PermissionHelper.PermissionState.ASK || state == PermissionHelper.PermissionState.DENY) {
                    ask.add(per);
                } else if (state == PermissionHelper.PermissionState.DISABLE) {
                    disabled.add(per);
                }
            }
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // After the system dialog the overlay alert is shown next, whatever the result, unless
        // overlay is already allowed, so the chain continues with overlay and then write-settings.
        if (33331 == requestCode) {
            askablePermission();
            // Permissions are reclassified here, so one refused with "don't ask again" moves to
            // disabled and the next button press opens the settings-page alert instead.
            boolean passed = ask.size() <= 0 && disabled.size() <= 0 && hasWindowPermission;
            if (!hasWindowPermission) showAlertWindow();
            ((Button) findViewById(R.id.btn_done)).setText(passed ? "Let's GO" : "Still Needs Permssion");
        }
    }

    /**
     * Opens the system write-settings screen for this package with request code 11; it does
     * nothing below Android M or when access is already granted, so it can be called after every
     * overlay result without checking first.
     */
    public void settingPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(getApplicationContext())) {
            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS", Uri.parse("package:" + getPackageName()));
            startActivityForResult(intent, 11);
        }
    }

    /**
     * Turns the lock on and dismisses the welcome panel; v may be null, because the privacy dialog
     * calls it with null. The guide view is stopped and its image cleared before the fade starts,
     * so it does not keep animating under the hidden panel.
     */
    public void onAgreed(View v) {
        Intent intent = new Intent(this, ScreenRecieverService.class);
        preferenceHelper.setLockEnabled(true);
        startService(intent);
        showMessage("Lock Enabled");
        tvLock.setTextColor(color2);
        tvLock.setText("Lock Screen Enabled");
        image.setImageResource(R.drawable.unlocked);
        image.clearColorFilter();

        final NeonView guide = findViewById(R.id.blur_image_guide);
        guide.stop();
        guide.setImageResource(0);
        final View view = findViewById(R.id.welcome);
        // Fades alpha from 1 to 0 over 300 ms; visibility becomes GONE only in onAnimationEnd, so
        // the fade is visible before the panel leaves the layout.
        ObjectAnimator ani = ObjectAnimator.ofFloat(view, "alpha", 1.0f, 0.0f);
        ani.setDuration(300);
        ani.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                view.setVisibility(View.GONE);
            }
        });
        ani.start();
        // commit writes synchronously; the next onCreate then skips the welcome panel, provided
        // permissions still pass.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("policy_accepted_new",true).commit();
    }

    /**
     * Appends " Privacy Policy" to the agreement string, styles the appended part bold-italic and
     * makes it tappable, opening the policy dialog in agree mode.
     */
    private void setText() {
        String text = getString(R.string.welcome_agreement_text);
        TextView tvAgreement = findViewById(R.id.text_agreement);
        ClickableSpan clickableSpan = new ClickableSpan() {

            @Override
            public void onClick(final View widget) {
                showAlert(false);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(0xffcfcfcf);
            }
        };
        SpannableStringBuilder spb = new SpannableStringBuilder(text);
        String privacyPolicy = " Privacy Policy";
        spb.append(privacyPolicy);
        spb.setSpan(new StyleSpan(Typeface.BOLD | Typeface.ITALIC), text.length(), spb.length(), 0);
        // The appended string is 15 characters including its leading space, so starting 14 from
        // the end makes only "Privacy Policy" clickable, while the style span also covers the
        // space.
        spb.setSpan(clickableSpan, spb.length() - 14, spb.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        // LinkMovementMethod routes taps on the text to the ClickableSpan; without it the span
        // would not react to touches.
        tvAgreement.setMovementMethod(LinkMovementMethod.getInstance());
        tvAgreement.setText(spb, TextView.BufferType.SPANNABLE);
    }
    /**
     * alredy selects the mode: false (from the welcome text) labels the button I Agree and calls
     * onAgreed(null) on accept; true (from settings row 53) only shows the policy with a Got It
     * button. The page is a local asset rendered in a WebView used as the dialog body.
     */
    protected void showAlert(final boolean alredy) {
        final AlertDialog.Builder diloag = new AlertDialog.Builder(this);
        diloag.setTitle("Privacy Policy");
        WebView view = new WebView(this);
        diloag.setView(view);
        view.setWebChromeClient(new WebChromeClient());
        view.loadUrl("file:///android_asset/diy_privacy_new.html");
        diloag.setPositiveButton(alredy ? "Got It" : "I Agree", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if(!alredy)
                    onAgreed(null);
            }
        });
        diloag.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // Creating and showing through runOnUiThread lets this method be invoked from a non-UI
        // thread as well.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                diloag.create().show();

            }
        });
    }
    /**
     * Goes through onBackPressed so the settings panel is closed first when it is open.
     */
    public void onCross(View v){
        onBackPressed();
    }
    /**
     * Rating prompt, also reached from onClick for row 51; threshold 5 and session 1 go to the
     * builder, and form feedback goes to onFeedback.
     */
    public void onRateApp(View v) {
        AppReviewDialog.Builder rb = new AppReviewDialog.Builder(PHomeActivity.this);
        rb.title("How is your experience, Does this app deserve a 5-star?")
                .positiveButtonText("Later")
                .threshold(5).session(1)
                .onRatingBarFormSumbit(new AppReviewDialog.RatingDialogFormListener() {
                    @Override
                    public void onFormSubmitted(String feedback) {
                        onFeedback(PHomeActivity.this, feedback);
                    }
                }).build().show();
    }

    /**
     * Opens a chooser to send feedback as a mail message with a fixed recipient, a subject built
     * from the app name and the submitted text as body. A null activity returns early, and any
     * exception from starting the chooser is swallowed. Request code 200 has no branch of its own
     * in onActivityResult, so its result ends in the final branch there.
     */
    public static void onFeedback(Activity context, String feedback) {
        if(context==null)
            return;
        try{
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@sample-studio.example"});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT,
                "Feedback for " + context.getString(R.string.app_name));
        emailIntent.putExtra(Intent.EXTRA_TEXT, feedback);
        context.startActivityForResult(Intent.createChooser(emailIntent, "Share via"), 200);
    } catch (Exception ignored){ }
    }

    /**
     * Opens the share chooser from a view click.
     */
    public void onShareApp(View v) {
        share(this);
    }

    /**
     * Opens the publisher's store listing from a view click.
     */
    public void onMoreApp(View v) {
        moreApps(this);
    }

    /**
     * Opens the settings panel: it is made visible before the slide-up starts so the animation has
     * something to draw, and onBackPressed slides it away again.
     */
    public void onSlider(View v) {
        ibSettings.setBackgroundResource(R.drawable.home_settings);
        Animation slideUp = AnimationUtils.loadAnimation(this, R.anim.anim_slide_up);
        slideUp.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }
        });
        findViewById(R.id.layout_slide).setVisibility(View.VISIBLE);
        findViewById(R.id.layout_slide).startAnimation(slideUp);
    }

    /**
     * While the settings panel is visible, back slides it down and hides it at animation end
     * instead of leaving; only when it is hidden does back reach the default behaviour.
     */
    @Override
    public void onBackPressed() {
        if (findViewById(R.id.layout_slide).getVisibility() == View.VISIBLE) {
            Animation slideDown = AnimationUtils
                    .loadAnimation(this, R.anim.anim_slide_down);
            slideDown.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    findViewById(R.id.layout_slide).setVisibility(View.GONE);
                }
            });
            findViewById(R.id.layout_slide).startAnimation(slideDown);
        } else {
            super.onBackPressed();
        }
    }
    /**
     * Returns the intent for the security screen, used with request 101 to set up security and,
     * with the unlock extra, with request 103 to verify the user before disabling.
     */
    protected abstract Intent getSecureActivity();

    /**
     * Returns the intent for the wallpaper screen, started with request 333 from row 31.
     */
    protected abstract Intent getWallActivity();

    /**
     * The banner is reloaded each time the activity comes back to the foreground.
     */
    @Override
    protected void onResume() {
        super.onResume();
        ((AppNextBanner)findViewById(R.id.banner)).reload();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Flips the lock from its stored state. Disabling a secured lock is not done here: the
     * security screen opens with the unlock extra and request 103, and onActivityResult updates
     * the icon and label on RESULT_OK. Without security, disabling stops ScreenRecieverService at
     * once; enabling always starts it.
     */
    public void onLockToggle(View v) {
        boolean enable = preferenceHelper.isLockEnabled();
        Intent intent = new Intent(this, ScreenRecieverService.class);

        if (enable) {
            if (preferenceHelper.isSecuredLockEnabled()) {
                Intent secureActivity = getSecureActivity();
                secureActivity.putExtra("unlock", true);
                this.startActivityForResult(secureActivity,103);

                showMessage("Verify Passcode/Pattern to disable lock");
            } else {
                preferenceHelper.setLockEnabled(false);
                stopService(intent);
                showMessage("Lock Disabled");
                image.setImageResource(R.drawable.lock);
                image.setColorFilter(color1, PorterDuff.Mode.SRC_ATOP);
                tvLock.setText("Enable Lock Screen");
                tvLock.setTextColor(color1);
            }
        } else {
            preferenceHelper.setLockEnabled(true);
            startService(intent);
            showMessage("Lock Enabled");
            tvLock.setTextColor(color2);
            tvLock.setText("Lock Screen Enabled");
            image.setImageResource(R.drawable.unlocked);
            image.clearColorFilter();
        }
    }

    /**
     * Builds the settings rows. Each row's number is its view id and the key onClick switches on;
     * switch rows also get checkbox id 100 plus that number, which onCheckedChanged switches on,
     * e.g. quick-unlock row 2 has checkbox 102. Ids are grouped by section: 1 to 9 lock, 11 to 14
     * clock, 21 to 24 status text, 31 to 34 theme, 41 to 43 status bar, 51 to 53 others.
     */
    private void initSlider() {
        preferenceHelper = PreferencesHelper.getInstance(this);
        imageNotification = findViewById(R.id.image_notification);

        linLock = findViewById(R.id.general_list);
        linClock = findViewById(R.id.clock_list);
        linStatus = findViewById(R.id.status_list);
        linStatusBar = findViewById(R.id.statusbar_list);
        linTheme = findViewById(R.id.theme_list);
        linOthers = findViewById(R.id.others_list);
        ibSettings = findViewById(R.id.ib_settings);

        linLock.addView(initItem(1, R.string.preview));
        linLock.addView(initItemSwitch(2, R.string.quick_unlock));
        linLock.addView(initItemSwitch(3, R.string.home_key));
        // The home-key row gets a fixed summary; changeCheck skips row 3, so this text is never
        // replaced by Enabled or Disabled.
        changeSummary(linLock,3,getString(R.string.home_key_summary));
        // The fingerprint row exists only on devices that support it; later lookups of id 9 cope
        // with its absence, because changeCheck and changeSummary return when the row is not
        // found.
        if (FingerPrintManager.canUseFingerprint(this)) {
            linLock.addView(initItemSwitch(9, R.string.user_finger_key));
            changeSummary(linLock,9,getString(R.string.user_finger_key_summary));
        }
        linLock.addView(initItem(4, R.string.disable_lock_sreen));
        changeSummary(linLock,4,"Disable other lock to avoid multiple LockScreen");
        linLock.addView(initItem(5, R.string.security_lock_title));
        linLock.addView(initItemSwitch(6, R.string.vibrater));
        linLock.addView(initItemSwitch(7, R.string.sound));

        // Row 8 (notification access) is added only on Jelly Bean MR2 or later; below that the
        // notification icon is hidden here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            linLock.addView(initItemSwitch(8, R.string.show_notification));
        } else {
            imageNotification.setVisibility(View.GONE);
        }

        linClock.addView(initItemSwitch(11, R.string.hr_format));
        linClock.addView(initItem(13, R.string.time_color));
        linClock.addView(initItem(14, R.string.date_color));

        linStatusBar.addView(initItemSwitch(41, R.string.show_status_bar));
        linStatusBar.addView(initItemSwitch(42, R.string.show_custom_status));
        linStatusBar.addView(initItem(43, R.string.color_status_bar));

        linStatus.addView(initItemSwitch(21, R.string.show_my_status));
        linStatus.addView(initItem(22, R.string.change_status));
        linStatus.addView(initItem(23, R.string.color_status));
        linStatus.addView(initItem(24, R.string.slide_text));

        linTheme.addView(initItem(31, R.string.wallpaper));
        linTheme.addView(initItemSwitch(32, R.string.auto_theme));
        linTheme.addView(initItem(33, R.string.custom_wallpaper));
        linTheme.addView(initItem(34,R.string.wallpaper_speed));

        linOthers.addView(initItem(51, R.string.rate_app));
        linOthers.addView(initItem(52, R.string.share_app));
        linOthers.addView(initItem(53, R.string.title_privacy));
        // Must come after all rows exist, since it finds them by id to set their initial state.
        initPref();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (11 == requestCode) {
            // The button label turns to Let's GO only when both write-settings and overlay access
            // are granted.
            boolean passed = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.System.canWrite(getApplicationContext()) && Settings.canDrawOverlays(getApplicationContext());
            ((Button) findViewById(R.id.btn_done)).setText(passed ? "Let's GO" : "Still Needs Permssion");
        }
        if (12 == requestCode) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                hasWindowPermission = Settings.canDrawOverlays(getApplicationContext());
                ((Button) findViewById(R.id.btn_done)).setText(hasWindowPermission ? "Let's GO" : "Still Needs Permssion");
                // After the overlay screen, the write-settings screen opens next if still needed,
                // continuing the permission chain.
                settingPermission();
            }
            return;
        }
        if (requestCode == 101) {
            // 101 is the return from the security setup screen; preferences are reloaded before
            // the secured flag is read for the row 5 On/Off summary.
            preferenceHelper.reloadPref();
            boolean res = preferenceHelper.isSecuredLockEnabled();
            changeSummary(linLock,5,res);
        } else if (requestCode == 100 && resultCode == RESULT_OK
                && data != null && data.getData() != null) {
            // 100 is the gallery pick from row 33; the picked image goes to the cropper with the
            // two values from getScreenSize as its aspect ratio, written to a new file, and the
            // result comes back as 102.
            int[] size = LockUtils.ScreenUtil.getScreenSize(this);
            Crop.of(data.getData(), Uri.fromFile(ImageHelper.createNewFile(this)))
                    .withAspectRatio(size[0], size[1])
                    .useInvertStatusBar()
                    .start(this, 102);
        } else if (requestCode == 102 && resultCode == RESULT_OK) {
            // The cropped file path is read from the crop library's output extra, and it is
            // reached only on RESULT_OK.
            final Uri resultUri = Uri.parse(data.getExtras().get(
                    Crop.EXTRA_OUTPUT_URI).toString());
            // The cropped image's path becomes the stored background path; loadCache then receives
            // the absolute path of a file from createNewFile.
            preferenceHelper.setBgPath(resultUri.getPath());
            ImageHelper.loadCache(this,
                    ImageHelper.createNewFile(this).getAbsolutePath());
        }else if(requestCode==103&&resultCode==RESULT_OK){
            // 103 means the security screen verified the user, so only the icon and label switch
            // to the disabled look; no preference or service is changed here.
            image.setImageResource(R.drawable.lock);
            image.setColorFilter(color1, PorterDuff.Mode.SRC_ATOP);
            tvLock.setText("Enable Lock Screen");
            tvLock.setTextColor(color1);
        }  else if(requestCode==333){
            // nothing to do after returning from the wallpaper screen
        } else if (requestCode == REQUEST_OPEN_NOTIFICATIONSETTINGS) {
            // Back from notification-listener settings, the stored flag and the row 8 checkbox
            // follow the actual listener state, whatever the user chose there.
            boolean enabled = NotificationView.isEnabled(getApplicationContext());
            preferenceHelper.setNotification(enabled);
            changeCheck(linLock, 8, enabled);
        }else
            AdContainer.showAd(this);
    }

    /**
     * Syncs the rows with stored preferences and starts ScreenRecieverService when the lock is
     * enabled. changeCheck calls setChecked, and a real change fires onCheckedChanged, which
     * writes the same value back to preferences.
     */
    private void initPref() {
        Intent intent = new Intent(this, ScreenRecieverService.class);
        boolean enable = preferenceHelper.isLockEnabled();
        if (enable) {
            startService(intent);
        }
        image.setImageResource(!enable? R.drawable.lock:R.drawable.unlocked);
        image.setColorFilter(!enable?color1: color2, PorterDuff.Mode.SRC_ATOP);
        tvLock.setText(!enable ? "Enable Lock Screen": "Lock Screen Enabled");
        tvLock.setTextColor(!enable?this.color1:color2);
        changeCheck(linLock,2, preferenceHelper.isEmergencyEnabled());
        changeCheck(linLock,3, preferenceHelper.canLockHomeKey());
        if (FingerPrintManager.canUseFingerprint(this)) {
            changeCheck(linLock,9, preferenceHelper.canUserFingerprint());
        }
        changeCheck(linLock,6, preferenceHelper.isVibrate());
        changeCheck(linLock,7, preferenceHelper.isSound());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // Row 8 shows checked only if the stored flag is on and listener access is actually
            // granted.
            changeCheck(linLock,8, preferenceHelper.isNotificationEnabled() && NotificationView.isEnabled(getApplicationContext()));
        }

        changeCheck(linClock,11, preferenceHelper.isIs24());
        changeCheck(linStatus,21, preferenceHelper.isCustomText());
        changeCheck(linTheme,32, preferenceHelper.isAutoColor());
        changeSummary(linLock,5,preferenceHelper.isSecuredLockEnabled());

        boolean showStatus = preferenceHelper.isStatusBarVisible();
        changeCheck(linStatusBar,41, showStatus);
        // Row 42 is enabled only while the status-bar row is on; onCheckedChanged case 141 keeps
        // this in sync afterwards.
        linStatusBar.findViewById(42).setEnabled(showStatus);
        changeCheck(linStatusBar,42, preferenceHelper.isCustomStatus());

        // The value from isAdvance picks the icon state: above zero with need_start still true
        // sets isAdvance and leaves the icon untinted, below zero hides it, and anything else
        // tints it.
        int type = MobileInfoUtils.isAdvance(this,false);
        imageNotification.setImageResource(R.drawable.alert);
        imageNotification.setVisibility(View.VISIBLE);
        if (type > 0 && getSharedPreferences("advance", Context.MODE_PRIVATE).getBoolean("need_start", true)) {
            isAdvance = true;
            imageNotification.clearColorFilter();
        } else if(type < 0){
            imageNotification.setVisibility(View.INVISIBLE);
        }else {
            imageNotification.setColorFilter(0xff00ffff, PorterDuff.Mode.SRC_ATOP);
        }
    }

    /**
     * With isAdvance set, the alert uses the current value from isAdvance as its type; otherwise
     * it uses type 0.
     */
    public void onNotification(View v) {
        if(isAdvance){
            int type = MobileInfoUtils.isAdvance(this,false);
            showAdvnaceAlert(type);
        }else{
            showAdvnaceAlert(0);
        }
    }
    /**
     * has reflects a positive isAdvance result when the alert is built and picks the button label.
     * Accepting stores need_start false, so initPref stops setting isAdvance on later launches,
     * and calls isAdvance with true only when has is true; exceptions on accept are swallowed.
     */
    private void showAdvnaceAlert(int baseType) {
        final boolean has = MobileInfoUtils.isAdvance(this,false)>0;
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(MobileInfoUtils.getTitle(baseType))
                .setMessage(MobileInfoUtils.getMessage(baseType))
                .setPositiveButton(has ? "Allow" : "Got it", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try{
                    getSharedPreferences("advance", MODE_PRIVATE).edit().putBoolean("need_start", false).commit();
                    if(has){
                        MobileInfoUtils.isAdvance(PHomeActivity.this,true);
                    }
                }catch (Exception ignored){}
            }
        }).setNegativeButton("Later", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).create();
        dialog.show();
    }

    /**
     * Set only by initPref; decides which type onNotification passes to the alert.
     */
    boolean isAdvance = false;

    @Override
    public void onClick(View v) {
        // Dispatches on the row id assigned in initSlider. Switch rows toggle their checkbox,
        // which fires onCheckedChanged to save the value; other rows open dialogs or other
        // screens.
        switch (v.getId()) {
            case 1:
                LockActivity.startLock(this, true);
                break;
            case 2:
                changeCheckState(linLock,2);
                break;
            case 3:
                changeCheckState(linLock,3);
                break;
            case 4:
                // Opens system security settings so another lock can be turned off; a missing
                // screen is ignored and no toast is shown.
                try {
                    startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS));
                    Toast.makeText(this, R.string.disable_lock_screen_summary,
                            Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                }
                break;
            case 5:
                // The result comes back as 101 and refreshes the row 5 summary.
                startActivityForResult(getSecureActivity(), 101);
                break;
            case 6:
                changeCheckState(linLock,6);
                break;
            case 7:
                changeCheckState(linLock,7);
                break;
            case 8:
                changeCheckState(linLock,8);
                break;
            case 9:
                changeCheckState(linLock,9);
                break;
            case 11:
                changeCheckState(linClock,11);
                break;
            case 13:
                changeColor(13);
                break;
            case 14:
                changeColor(14);
                break;
            case 21:
                changeCheckState(linStatus,21);
                break;
            case 22:
                showStatusText();
                break;
            case 23:
                changeColor(23);
                break;
            case 24:
                showSlideText();
                break;
            case 31:
                startActivityForResult(getWallActivity(),333);
                break;
            case 32:
                changeCheckState(linTheme,32);
                break;
            case 33:
                // Picks an image from the gallery with request 100; cropping follows in
                // onActivityResult.
                try {
                    Intent intent = new Intent(Intent.ACTION_PICK);
                    intent.setType("image/*");
                    startActivityForResult(intent, 100);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            case 34:
                animPopup(v);
                break;
            case 41:
                changeCheckState(linStatusBar,41);
                break;
            case 42:
                changeCheckState(linStatusBar,42);
                break;
            case 43:
                changeColor(43);
                break;
            case 51:
                onRateApp(v);
                break;
            case 52:
                onShareApp(v);
                break;
            case 53:
                showAlert(true);
                break;
            default:
                break;
        }
    }

    /**
     * Shows the speed menu; each item maps to an index from 0 to 3 for setAnimSpeed, and an
     * unmatched item falls back to 0.
     */
    private void animPopup(View v) {
        PopupMenu popup = new PopupMenu(PHomeActivity.this, v);
        popup.getMenuInflater().inflate(R.menu.speed, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int speedIndex = 0;
                if (item.getItemId() == R.id.slow) {
                    speedIndex = 0;
                } else if (item.getItemId() == R.id.medium) {
                    speedIndex = 1;
                } else if (item.getItemId() == R.id.fast) {
                    speedIndex = 2;
                } else if (item.getItemId() == R.id.fastest) {
                    speedIndex = 3;
                }
                preferenceHelper.setAnimSpeed(speedIndex);
                return true;
            }
        });
        popup.show();
    }

    @Override
    public void onCheckedChanged(final CompoundButton buttonView,
                                 boolean isChecked) {
        // Receives checkbox ids, which are the row ids plus 100, e.g. 106 for vibrate row 6. It
        // fires for user taps and also when changeCheck sets a different state in code.
        switch (buttonView.getId()) {
            case 102:
                preferenceHelper.setEmergencyEnabled(isChecked);
                // Row 2's summary is set here as well as in changeCheck, so it matches after both
                // user and programmatic changes.
                changeSummary(linLock,2,!isChecked ? "Disabled" : "Enabled");
                break;
            case 103:
                preferenceHelper.setCanLockHomeKey(isChecked);
                break;
            case 106:
                preferenceHelper.setVibrate(isChecked);
                changeSummary(linLock,6,!isChecked? "Disabled" :  "Enabled");
                break;
            case 107:
                preferenceHelper.setSound(isChecked);
                changeSummary(linLock,7,!isChecked ? "Disabled" : "Enabled");
                break;
            case 108: {
                // Checking row 8 without listener access stores nothing; the alert opens instead,
                // and the checkbox stays checked until the settings result or Later resets it
                // through changeCheck to the real state, which then fires this case again with
                // false.
                boolean needSet = NotificationView.isEnabled(getApplicationContext());
                if (!needSet && isChecked) {
                    handlerNotificationAlert();
                    return;
                }
                preferenceHelper.setNotification(isChecked && needSet);
                changeSummary(linLock,8,!(isChecked && needSet) ? "Disabled" : "Enabled");
                break;
            }
            case 109:
                preferenceHelper.setCanUserFingerprint(isChecked);
                break;
            case 111:
                preferenceHelper.setIs24(isChecked);
                break;
            case 121:
                preferenceHelper.setCustomTextEnable(isChecked);
                break;
            case 132:
                preferenceHelper.setAutoColor(isChecked);
                break;
            case 141:
                // Hiding the status bar also disables the custom-status row 42.
                preferenceHelper.setStatusVisible(isChecked);
                linStatusBar.findViewById(42).setEnabled(isChecked);
                break;
            case 142:
                preferenceHelper.setCustomStatus(isChecked);
                break;
            default:
                break;
        }
    }

    /**
     * Not cancelable, so the user must choose: Allow opens listener settings with
     * REQUEST_OPEN_NOTIFICATIONSETTINGS, and Later resyncs row 8 to the actual state at once. If
     * access is already granted, nothing is shown.
     */
    private void handlerNotificationAlert() {
        if (!NotificationView.isEnabled(getApplicationContext())) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.dialog_notification_title)
                    .setCancelable(false)
                    .setMessage(getResources().getString(R.string.dialog_notification_message))
                    .setPositiveButton("Allow", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                Intent intent = new Intent(
                                        "android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
                                startActivityForResult(intent, REQUEST_OPEN_NOTIFICATIONSETTINGS);
                            } catch (Exception e) {
                            }
                        }
                    }).setNegativeButton("Later", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            boolean enabled = NotificationView.isEnabled(getApplicationContext());
                            preferenceHelper.setNotification(enabled);
                            changeCheck(linLock, 8, enabled);
                        }
                    }).create().show();
        }
    }

    /**
     * Sets a row's checkbox. The box is first looked up by its layout id inside the row;
     * initItemSwitch has renamed it to 100 plus the row id, so the lookup falls back to that id.
     * Rows up to 8 except 3 also get Enabled or Disabled as summary, e.g. checked row 6 shows
     * Enabled; row 9 and above keep theirs.
     */
    private void changeCheck(LinearLayout parent, int res, boolean check) {
        View view = parent.findViewById(res);
        if (view == null) return;
        CheckBox cb = view.findViewById(R.id.cb_item);
        if (cb == null) {
            cb = findViewById(100 + res);
        }
        if (cb != null) {
            cb.setVisibility(View.VISIBLE);
            cb.setChecked(check);
            if (res <= 8 && res !=3)
                changeSummary(parent, res, check ? "Enabled" : "Disabled");
        }
    }

    /**
     * Same lookup as changeCheck, but toggles the box; saving happens in onCheckedChanged, which
     * the toggle fires.
     */
    private void changeCheckState(LinearLayout parent, int res) {
        View view = parent.findViewById(res);
        if (view == null) return;
        CheckBox cb = view.findViewById(R.id.cb_item);
        if (cb == null) {
            cb = findViewById(100 + res);
        }
        if (cb != null) {
            cb.setVisibility(View.VISIBLE);
            cb.toggle();
        }
    }

    /**
     * Resolves the string resource and delegates to the String form.
     */
    private View initItem(int resId, int title) {
        String str = getString(title);
        return initItem(resId, str);
    }

    /**
     * Boolean form that writes On or Off, used only for row 5, the secured-lock summary; a missing
     * row or subtitle is skipped.
     */
    private void changeSummary(LinearLayout parent, int res, boolean checked) {
        View view = parent.findViewById(res);
        if (view == null) return;
        TextView tv = view.findViewById(R.id.subtitle);
        if (tv != null) {
            tv.setVisibility(View.VISIBLE);
            tv.setText(checked ? "On" : "Off");
        }
    }

    /**
     * Text form; makes the subtitle visible before setting it, and skips a missing row or
     * subtitle.
     */
    private void changeSummary(LinearLayout parent, int res, String text) {
        View view = parent.findViewById(res);
        if (view == null) return;
        TextView tv = view.findViewById(R.id.subtitle);
        if (tv != null) {
            tv.setVisibility(View.VISIBLE);
            tv.setText(text);
        }
    }

    /**
     * Inflates a plain row, gives it the numeric id and routes its clicks to this activity's
     * onClick.
     */
    private View initItem(int resId, String str) {
        View view = getLayoutInflater().inflate(R.layout.item_setting, null);
        TextView textView = view.findViewById(R.id.title);
        textView.setText(str);
        view.setId(resId);
        view.setOnClickListener(this);
        return view;
    }

    /**
     * Resolves the string resource and delegates to the String form.
     */
    private View initItemSwitch(int resId, int title) {
        String str = getString(title);
        return initItemSwitch(resId, str);
    }

    /**
     * Like initItem, but with a checkbox whose changes reach onCheckedChanged under its new id; a
     * click on the row itself still goes to onClick.
     */
    private View initItemSwitch(int resId, String str) {
        View view = getLayoutInflater()
                .inflate(R.layout.item_setting_switch, null);

        TextView textView = view.findViewById(R.id.title);
        CheckBox cb = view.findViewById(R.id.cb_item);
        if (cb != null) {
            // the checkbox id is the row id offset by 100
            cb.setId(100 + resId);
            cb.setOnCheckedChangeListener(this);
        }
        textView.setText(str);
        view.setId(resId);
        view.setOnClickListener(this);
        return view;
    }

    /**
     * Opens a color picker for rows 13, 14, 23 and 43. The stored color seeds the picker, and the
     * chosen color is saved to the matching preference. Row 43 reads no stored color, so its
     * picker starts from -1. Any other id also starts from -1, keeps the time-color title and
     * saves nothing.
     */
    public void changeColor(final int id) {
        ColorPicker.OnColorSelectedListener colorSelected = new ColorPicker.OnColorSelectedListener() {
            @Override
            public void onColorSelected(int color) {
                switch (id) {
                    case 43:
                        preferenceHelper.setStatusColor(color);
                        break;
                    case 13:
                        preferenceHelper.setTimeTextColor(color);
                        break;
                    case 14:
                        preferenceHelper.setDateTextColor(color);
                        break;
                    case 23:
                        preferenceHelper.setStatusTextColor(color);
                        break;
                    default:
                        break;
                }
            }
        };
        int colorDef = -1;
        int title = R.string.time_color;
        switch (id) {
            case 43:
                title = R.string.color_status_bar;
                break;
            case 13:
                title = R.string.time_color;
                colorDef = preferenceHelper.getTimeTextColor();
                break;
            case 14:
                title = R.string.date_color;
                colorDef = preferenceHelper.getDateTextColor();
                break;
            case 23:
                title = R.string.color_status;
                colorDef = preferenceHelper.getStatusTextColor();
                break;
            default:
                break;
        }
        showColorDialog(colorDef, title, colorSelected);
    }

    private void showStatusText() {
        // Edits the lock-screen text, pre-filled with the stored value; input is trimmed and saved
        // only when something remains, e.g. "  Hi " is stored as "Hi", while "   " returns false
        // and nothing is saved.
        EditDialog dialog = new EditDialog(this).builder();
        dialog.setTitle(getString(R.string.change_lock_name));
        dialog.setMsg(preferenceHelper.getLockScreenText());
        dialog.setPositiveButton(getString(R.string.btn_set),
                new EditDialog.IOnUpdateListener() {
                    @Override
                    public boolean onOKClick(CharSequence text) {
                        if (text != null && text.toString().trim().length() > 0) {
                            preferenceHelper.setCustomText(text.toString().trim());
                            return true;
                        }
                        return false;
                    }
                });
        dialog.setNegativeButton(getString(R.string.keypad_cancel), null);
        dialog.show();
    }
    private void showSlideText(){
        // Same flow for the slider text: pre-filled, trimmed, and saved only when not blank.
        EditDialog dialog = new EditDialog(this).builder();
        dialog.setTitle(getString(R.string.change_slider));
        dialog.setMsg(preferenceHelper.getSliderLock());
        dialog.setPositiveButton(getString(R.string.btn_set),
                new EditDialog.IOnUpdateListener() {
                    @Override
                    public boolean onOKClick(CharSequence text) {
                        if (text != null && text.toString().trim().length() > 0) {
                            preferenceHelper.setSlideText(text.toString().trim());
                            return true;
                        }
                        return false;
                    }
                });
        dialog.setNegativeButton(getString(R.string.keypad_cancel), null);
        dialog.show();
    }

    /**
     * Thin wrapper that seeds the picker with the color, sets the title and routes the Set button
     * to the listener.
     */
    private void showColorDialog(int color, int title,
                                 ColorPicker.OnColorSelectedListener listener) {
        ColorPickerDialog cp = ColorPickerDialog.with(this);
        cp.builder(color);
        cp.setTitle(getString(title));
        cp.setPositiveButton(getString(R.string.btn_set), listener);
        cp.setNegativeButton(getString(R.string.keypad_cancel), null);
        cp.show();
    }


    /**
     * Opens this package's store page through the market scheme; if starting it throws, the web
     * store page opens instead.
     */
    public static void rate(Activity context) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri
                    .parse("market://details?id=" + context.getPackageName()));
            context.startActivity(intent);
        } catch (Exception e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri
                    .parse("http://play.google.com/store/apps/details?id="
                            + context.getPackageName())));
        }
    }

    /**
     * Opens a publisher search in the store app, falling back to the publisher page on the web
     * when the market intent throws; a null activity returns at once.
     */
    public static void moreApps(Activity context) {
        if(context==null)
            return;
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://search?q=pub:" + "Sample Studio")));

        } catch (Exception e) {
            context.startActivity(
                    new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=Sample Studio")));
        }
    }

    /**
     * Shares a plain-text message with the app name and its store link through a chooser, using
     * request 200; any failure is ignored.
     */
    public static void share(Activity activity) {
        try {
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            String shareBody = "Hey Check out this new Lock Screen App - "
                    + activity.getString(R.string.app_name)
                    + " \nAvailable on Google play store,You can also download it from \"https://play.google.com/store/apps/details?id="
                    + activity.getPackageName() + "\"";
            sharingIntent.setType("text/plain");
            sharingIntent.putExtra(Intent.EXTRA_SUBJECT,
                    "Have a look a new Lock Screen ");
            sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
            activity.startActivityForResult(Intent.createChooser(sharingIntent, "Share via"), 200);
        } catch (Exception ignored) {

        }
    }

    /**
     * Classifies one runtime permission into four states from the grant result, the rationale flag
     * and a stored first-time flag.
     */
    public static class PermissionHelper {

        public enum PermissionState {
            ASK, DENY, DISABLE, PERMITTED
        }

        /**
         * Runtime permissions exist only from Android M, so below it nothing needs asking.
         */
        public static boolean shouldAskPermission() {
            return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M);
        }

        /**
         * True when the permission still has to be obtained; always false below Android M.
         */
        private static boolean shouldAskPermission(Context context, String permission) {
            if (shouldAskPermission()) {
                return ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED;
            }
            return false; // Permission is granted
        }

        /**
         * Not needed or granted gives PERMITTED; not granted with a rationale to show gives DENY;
         * otherwise ASK while the stored flag is still true, else DISABLE. Example: after a first
         * request refused with don't ask again, rationale and flag are both false, so DISABLE. The
         * context must be an Activity because of the cast.
         */
        public static PermissionHelper.PermissionState checkPermission(Context context, String permission) {
            if (PermissionHelper.shouldAskPermission(context, permission)) {
                if (((Activity)context).shouldShowRequestPermissionRationale(permission)) {
                    return PermissionHelper.PermissionState.DENY;
                } else {
                    if (PermissionHelper.isFirstTimeAskingPermission(context)) {
                        return PermissionHelper.PermissionState.ASK;
                    } else {
                        return PermissionHelper.PermissionState.DISABLE;
                    }
                }
            }
            return PermissionHelper.PermissionState.PERMITTED;
        }

        /**
         * Kept in its own preference file; onCreate's button sets it to false just before
         * requesting.
         */
        public static void firstTimeAskingPermission(Context context, boolean isFirstTime) {
            context.getSharedPreferences("lock_permission", Context.MODE_PRIVATE).edit().putBoolean("ask_isFirstTime", isFirstTime).apply();
        }

        /**
         * Defaults to true until a request has set it to false.
         */
        public static boolean isFirstTimeAskingPermission(Context context) {
            return context.getSharedPreferences("lock_permission", Context.MODE_PRIVATE).getBoolean("ask_isFirstTime", true);
        }
    }
}

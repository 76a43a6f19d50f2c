/*
 * Base activity for the lock security settings. It hosts one screen at a time in frame_content and
 * tracks them by fragment tag: VERIFY checks the existing lock, SECURITY is the settings list, and
 * CREATE sets a new PIN or pattern. On a fresh start a secured lock must be verified first;
 * otherwise the settings list opens directly. Fragments call remove, setPin, setPattern, setNone,
 * onLockCreated and onPinFailedToCreate to move between screens or finish, and they read settings
 * through getAppPreference.
 */
package com.jalrilio.neon3d.neon;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.jalrilio.neon3d.neon.common.PreferencesHelper;
import com.jalrilio.neon3d.neon.fragment.PassCodeFragment;
import com.jalrilio.neon3d.neon.fragment.PatternLockFragment;
import com.jalrilio.neon3d.neon.fragment.PrivacyFragment;
import com.jalrilio.neon3d.neon.fragment.SetPassCodeFragment;
import com.jalrilio.neon3d.neon.fragment.SetPatternLockFragment;

public abstract class PSecureActivity extends Activity {

    private PreferencesHelper preferenceHelper;
    /**
     * Comes from the "unlock" extra. When set, a passed verification disables the lock and
     * finishes instead of opening the settings.
     */
    private boolean isVerifyUnlock = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_security);
        preferenceHelper = PreferencesHelper.getInstance(this);
        preferenceHelper.reloadPref();
        isVerifyUnlock = getIntent().getBooleanExtra("unlock", false);
        if (savedInstanceState != null) {
            // the shown screen comes back by itself; only the action bar is set for it again
            if (getFragmentManager().findFragmentByTag("VERIFY") != null
                    || getFragmentManager().findFragmentByTag("CREATE") instanceof SetPassCodeFragment) {
                hide();
            } else {
                show();
            }
        } else if (preferenceHelper.isSecuredLockEnabled()) {
            // The pattern screen is the default verifier. Style 0 with a PIN of exactly four
            // characters uses the passcode screen instead, so a PIN of any other length still gets
            // the pattern screen.
            Fragment fragment = new PatternLockFragment();
            // Style 0 with a 4-digit PIN is verified with the passcode screen
            if(preferenceHelper.getLockStyle()==0 && preferenceHelper.getPinPassword().length()==4){
                fragment = new PassCodeFragment();
            }
            hide();
            getFragmentManager().beginTransaction()
                    .add(R.id.frame_content, fragment, "VERIFY").commit();
        } else {
            remove(false);
        }
    }

    // the keypad and pattern screens take the whole window
    private void hide() {
        if (getActionBar() != null) {
            getActionBar().hide();
        }
    }

    // the settings list has the action bar, whose home button goes back
    private void show() {
        if (getActionBar() != null) {
            getActionBar().show();
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }


    public PreferencesHelper getAppPreference() {
        return preferenceHelper;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * isUpdate true means verification just passed. With the unlock extra, a com.lock.DISABLE
     * broadcast limited to this package is sent, the lock preference is turned off and RESULT_OK
     * is returned. Otherwise the VERIFY screen is removed, and in every case that doesn't finish,
     * the settings list is added under SECURITY.
     */
    public void remove(boolean isUpdate) {
        if (isUpdate) {
            if (isVerifyUnlock) {
                sendBroadcast(new Intent("com.lock.DISABLE").setPackage(getPackageName()));
                preferenceHelper.setLockEnabled(false);
                setResult(Activity.RESULT_OK);
                overridePendingTransition(0, 0);
                finish();
                return;
            }
            Fragment fragment = getFragmentManager().findFragmentByTag(
                    "VERIFY"
            );
            if (fragment != null)
                getFragmentManager().beginTransaction().remove(fragment).commit();
        }
        show();
        getFragmentManager().beginTransaction().add(R.id.frame_content, new PrivacyFragment(), "SECURITY")
                .commit();
    }

    public void onPinFailedToCreate() {
        finish();
    }

    /**
     * Stores -1 as the lock style and leaves the activity open.
     */
    public void setNone() {
        preferenceHelper.setLockStyle(-1);
    }

    /**
     * Removes the verify and settings screens before adding the pattern creator under CREATE, so
     * frame_content holds one screen. Unlike setPin, it leaves the action bar as it is.
     */
    public void setPattern() {
        Fragment fragment = getFragmentManager().findFragmentByTag(
                "VERIFY"
        );
        if (fragment != null)
            getFragmentManager().beginTransaction().remove(fragment).commit();

        fragment = getFragmentManager().findFragmentByTag(
                "SECURITY"
        );
        if (fragment != null)
            getFragmentManager().beginTransaction().remove(fragment).commit();

        fragment = new SetPatternLockFragment();
        getFragmentManager().beginTransaction().add(R.id.frame_content, fragment, "CREATE").commit();
    }

    public void setPin() {
        hide();
        Fragment fragment = getFragmentManager().findFragmentByTag(
                "VERIFY"
        );
        if (fragment != null)
            getFragmentManager().beginTransaction().remove(fragment).commit();

        fragment = getFragmentManager().findFragmentByTag(
                "SECURITY"
        );
        if (fragment != null)
            getFragmentManager().beginTransaction().remove(fragment).commit();

        fragment = new SetPassCodeFragment();
        getFragmentManager().beginTransaction().add(R.id.frame_content, fragment, "CREATE").commit();
    }

    /**
     * Saves the chosen style only once creation succeeds, then closes. onPinFailedToCreate closes
     * without saving.
     */
    public void onLockCreated(int value) {
        preferenceHelper.setLockStyle(value);
        finish();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}

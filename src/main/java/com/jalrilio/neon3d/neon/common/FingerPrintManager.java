package com.jalrilio.neon3d.neon.common;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;

import com.github.ajalt.reprint.Reprint;

/** Unlocks with a finger through Reprint. */
public class FingerPrintManager {

    public interface IFingerCallback {
        void showError(CharSequence error);

        void onReset();

        void onAuthenticated();
    }

    private IFingerCallback mCallback;

    public FingerPrintManager(Context context, IFingerCallback callback) {
        mCallback = callback;
    }

    /** True when the device has a fingerprint sensor and at least one finger enrolled. */
    public static boolean canUseFingerprint(Context context) {
        // FingerprintManager exists only from API 23 (M); older devices report false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return false;
        FingerprintManager manager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
        // The service can be missing, so null counts as no sensor.
        return manager != null && manager.isHardwareDetected() && manager.hasEnrolledFingerprints();
    }

    /** Listens for a finger until it is accepted, a fatal failure comes or stopListener. */
    public void init() {
        Reprint.authenticate(new Reprint.AuthenticationListener() {
            @Override
            public void onSuccess() {
                mCallback.onAuthenticated();
            }

            @Override
            public void onFailure(CharSequence errorMessage, boolean fatal) {
                // Every failure is shown; only a fatal one skips onReset, ending listening until
                // init() is called again.
                mCallback.showError(errorMessage);
                // a failure that is not fatal leaves the sensor listening
                if (!fatal) {
                    mCallback.onReset();
                }
            }
        });
    }

    public void stopListener() {
        Reprint.cancelAuthentication();
    }
}

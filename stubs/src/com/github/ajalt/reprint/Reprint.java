/*
 * Stand-in for the ajalt Reprint fingerprint library, which no registry here serves: written from
 * what LockActivity and common.FingerPrintManager call. It hands on to the platform's
 * FingerprintManager (the sensor is a device; under Robolectric its shadow stands in).
 */
package com.github.ajalt.reprint;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;

public final class Reprint {

    /**
     * The library's listener methods also carry a module tag, and onFailure also a failure reason
     * and an error code.
     */
    public interface AuthenticationListener {
        void onSuccess();

        void onFailure(CharSequence errorMessage, boolean fatal);
    }

    private static FingerprintManager sManager;
    private static CancellationSignal sCancellationSignal;

    private Reprint() {
    }

    public static void initialize(Context context) {
        sManager = (FingerprintManager) context.getApplicationContext()
                .getSystemService(Context.FINGERPRINT_SERVICE);
    }

    public static boolean isHardwarePresent() {
        return sManager != null && sManager.isHardwareDetected();
    }

    public static boolean hasFingerprintRegistered() {
        return sManager != null && sManager.hasEnrolledFingerprints();
    }

    /** Listens for a finger until it is accepted, a fatal error comes or cancelAuthentication. */
    public static void authenticate(final AuthenticationListener listener) {
        cancelAuthentication();
        if (sManager == null) {
            listener.onFailure("Fingerprint not available", true);
            return;
        }
        final CancellationSignal signal = new CancellationSignal();
        sCancellationSignal = signal;
        sManager.authenticate(null, signal, 0, new FingerprintManager.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                listener.onSuccess();
            }

            @Override
            public void onAuthenticationFailed() {
                listener.onFailure("Fingerprint not recognized", false);
            }

            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                // The error that follows our own cancel is not reported.
                if (!signal.isCanceled())
                    listener.onFailure(errString, true);
            }

            @Override
            public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
                listener.onFailure(helpString, false);
            }
        }, null);
    }

    public static void cancelAuthentication() {
        if (sCancellationSignal != null) {
            sCancellationSignal.cancel();
            sCancellationSignal = null;
        }
    }
}

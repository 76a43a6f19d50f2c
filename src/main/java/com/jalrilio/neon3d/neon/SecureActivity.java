package com.jalrilio.neon3d.neon;

/**
 * The security screen of this app: verifying and setting the PIN or pattern (see PSecureActivity).
 */
public class SecureActivity extends PSecureActivity {
}

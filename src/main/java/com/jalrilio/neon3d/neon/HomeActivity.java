package com.jalrilio.neon3d.neon;

import android.content.Intent;

/**
 * Launcher activity: the home screen and settings of PHomeActivity, opening this app's security
 * and wallpaper screens.
 */
public class HomeActivity extends PHomeActivity {

    /**
     * Each override points the shared home screen at this app's own screen class.
     */
    @Override
    protected Intent getSecureActivity() {
        return new Intent(this, SecureActivity.class);
    }

    @Override
    protected Intent getWallActivity() {
        return new Intent(this, WallpaperActivity.class);
    }
}

package com.jalrilio.neon3d.neon.lockscreen;

/** Told when the user unlocks, so the service or activity holding the lock can end. */
public interface IUnlockDelegate {
    /**
     * Called by Locker.unlockScreen only when its notify argument is true.
     */
    void onUnlock();
}

/*
 * Receives the home-key and recent-apps-key events that HomeWatcher reports.
 */
package com.jalrilio.neon3d.neon.common;

public interface IOnHomePressedListener {
    void onHomePressed();

    void onHomeLongPressed();
}

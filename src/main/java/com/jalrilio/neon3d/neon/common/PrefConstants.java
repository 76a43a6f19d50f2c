package com.jalrilio.neon3d.neon.common;

/**
 * Implemented by PreferencesHelper; the preference keys are written as literals there, so it
 * declares nothing.
 */
public interface PrefConstants {
}

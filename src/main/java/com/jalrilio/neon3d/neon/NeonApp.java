/*
 * Application class that only inherits multidex support from MultiDexApplication.
 */
package com.jalrilio.neon3d.neon;

import androidx.multidex.MultiDexApplication;

public class NeonApp extends MultiDexApplication {
}

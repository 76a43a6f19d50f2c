package com.jalrilio.neon3d.neon;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.jalrilio.valentine.neon.lock.screen";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "NeonValentine";
  public static final int VERSION_CODE = 15;
  public static final String VERSION_NAME = "4.0";
  public static final String APPNEXT_PLACENTMENT = "YOUR_APPNEXT_PLACEMENT_ID";
  public static final String STARTAPPID = "YOUR_STARTAPP_APP_ID";
}

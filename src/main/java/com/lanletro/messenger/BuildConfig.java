package com.lanletro.messenger;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.lanletro.messenger";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.0.60";
  public static final int VERSION_CODE = 61;
  public static final boolean FCM_ENABLED = true;
}

package com.briravex.setNotificationPolicy;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "com.briravex.setnotificationpolicy";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "0.0.11";
  public static final int VERSION_CODE = 11;
}

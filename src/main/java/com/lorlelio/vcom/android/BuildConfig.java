package com.lorlelio.vcom.android;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.rts.vlink.android";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "rts";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "4.1.0-9";
}

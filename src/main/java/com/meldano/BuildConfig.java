package com.meldano;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.meldano";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.5.4.5";
  public static final int VERSION_CODE = 117;
  public static final String GitHash = "52a5a40f";
}

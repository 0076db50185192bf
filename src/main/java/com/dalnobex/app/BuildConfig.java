package com.dalnobex.app;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.chubb.bgseguros";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "guayaquil";
  public static final int VERSION_CODE = 28;
  public static final String VERSION_NAME = "1.0";
}

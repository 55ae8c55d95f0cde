package com.beltetec.evapro.autologcat;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.beltetec.evapro.autologcat";
  public static final String BUILD_TYPE = "release";
}

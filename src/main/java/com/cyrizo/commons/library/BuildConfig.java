package com.cyrizo.commons.library;

public final class BuildConfig {
  public static final String LIBRARY_PACKAGE_NAME = "com.cyrizo.commons.library";
  public static final boolean DEBUG = false;
  public static final String BUILD_TYPE = "release";
  public static final String CyrizoVersion = "X.X.X";
}

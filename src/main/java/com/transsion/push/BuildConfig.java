package com.transsion.push;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String LIBRARY_PACKAGE_NAME = "com.transsion.push";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "gp";
  public static final String SDK_VERSION = "2.0.0.01";
  public static final int VERSION_CODE = 17004;
  public static final String VERSION_NAME = "2.0.0.01";
}

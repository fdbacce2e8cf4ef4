package com.daldato.SKC;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.daldato.SKC";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 5469;
  public static final String VERSION_NAME = "1.0.0.107808";
}

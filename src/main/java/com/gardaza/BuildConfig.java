package com.gardaza;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.gardaza";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "flavorPlayStore";
  public static final int VERSION_CODE = 163;
  public static final String VERSION_NAME = "5.01.162";
  // Fields from build type: release
  public static final String URL_BASE_INFORMANT = "http://api.planner-service.example";
}

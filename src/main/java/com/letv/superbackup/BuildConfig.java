package com.letv.superbackup;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.letv.superbackup";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "lecloud_guanwang";
  public static final int VERSION_CODE = 4;
  public static final String VERSION_NAME = "1.1.2";
  // Fields from product flavor: lecloud_guanwang
  public static final String LOGIN_TYPE = "normal";
}

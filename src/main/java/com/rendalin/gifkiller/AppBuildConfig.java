/*
 * Holds fixed build constants: a non-debug release build of one flavor, with its application id
 * and version.
 */
package com.rendalin.gifkiller;

public final class AppBuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.rendalin.gifkiller";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "xiaomi";
  public static final int VERSION_CODE = 5;
  public static final String VERSION_NAME = "1.0.3";
}

package io.summa.coligo.softphone;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "io.summa.coligo.softphone";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "production";
  public static final int VERSION_CODE = 238;
  public static final String VERSION_NAME = "1.2.8";
  public static final boolean SSL = true;
  public static final String SSL_HASH = "";
  public static final String SERVER_URL = "iam.example";
  public static final String MEETINGS_URL = "https://meetings.example/";
  public static final String MEETINGS_SSL_HASH = "";
}

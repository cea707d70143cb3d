package com.example.meintv;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "example.vendor.direct.staging";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "directStaging";
  public static final int VERSION_CODE = 300049;
  public static final String VERSION_NAME = "3.0.49-staging";
  public static final boolean ALLOW_LICENSE_SERVER_OVERRIDE = true;
  public static final String DEFAULT_LICENSE_SERVER_URL = "https://license-test.vendor.example";
  public static final String DIRECT_LICENSE_PACKAGE_ID = "example.vendor.direct";
  public static final boolean IS_AMAZON_BUILD = false;
  public static final boolean PERFORMANCE_METRICS_ENABLED = false;
  public static final String PLAY_PRODUCT_ID = "";
  public static final boolean SELF_UPDATE_ENABLED = false;
}

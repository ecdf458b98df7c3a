package com.dalberix.folio;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.dalberix.folio";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 14;
  public static final String VERSION_NAME = "0.8.1";
  // The update host is the reading service's site (ServiceConfig.SITE_URL).
  public static final String UPDATE_BASE_URL = "https://reader-service.example";
}

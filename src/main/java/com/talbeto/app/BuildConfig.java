package com.talbeto.app;

public final class BuildConfig {
  public static final String APPLICATION_ID = "com.talbeto.app.debug";
  public static final String BUILD_TYPE = "debug";
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0.0-debug";

  public static final String START_URL = "https://www.clinic-portal.example/";

  public static final String[] APP_HOSTS = new String[] {
      "clinic-portal.example",
      "www.clinic-portal.example"
  };

  public static final String[] MEDIA_HOSTS = new String[] {
      "clinic-portal.example",
      "www.clinic-portal.example",
      "daily.co"
  };
}

package dev.evtarix.nativeapp;

public final class BuildConfig {
  public static final String BUILD_TYPE = "release";
  public static final String API_ORIGIN = "https://app.example";
  public static final String APPLICATION_ID = "com.evtarix.app";
  public static final String CHECKOUT_HOSTS = "yoomoney.ru,yookassa.ru";
  public static final boolean PAYMENTS_ENABLED = true;
  public static final String RUSTORE_APP_ID = "YOUR_RUSTORE_APP_ID";
  public static final String RUSTORE_PAY_SCHEME = "evtarix-rustore-pay";
  public static final boolean RUSTORE_PAY_ENABLED = true;
  public static final boolean NOTIFICATIONS_ENABLED = false;
  public static final String DISTRIBUTION_CHANNEL = "universal_apk";
  public static final String UPDATE_MANIFEST_URL = "";
  public static final boolean LAB_MODE = false;
  public static final String VERSION_NAME = "1.2.0";
  public static final int VERSION_CODE = 30;
  public static final boolean DEBUG = false;
}

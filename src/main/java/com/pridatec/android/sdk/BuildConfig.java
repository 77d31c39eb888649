package com.pridatec.android.sdk;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.pridatec.android.sdk";
  public static final String BUILD_TYPE = "release";
  // Field from default config.
  public static final String AD_MOB_ID_SDK = "ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX";
  public static final String API_BASE_URL = System.getProperty("pridatec.api.base", "https://sdk-api.example/v1/");
  public static final String BOT_LIST_URL = API_BASE_URL + "bots";
  public static final String UPDATE_USER_TOKEN_URL = API_BASE_URL + "users/token/";
  public static final String ABSTRACT_BASE_URL = System.getProperty("pridatec.abstract.base", "https://old.sdkvendor.example");
  public static final long VERSION_CODE = 1387L;
  public static final String VERSION_NAME = "1.939";
}

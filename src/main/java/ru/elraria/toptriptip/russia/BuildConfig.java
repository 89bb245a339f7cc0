package ru.elraria.toptriptip.russia;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "ru.elraria.toptriptip.russia";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "russia";
  public static final int VERSION_CODE = 63;
  public static final String VERSION_NAME = "4.0.3";
}

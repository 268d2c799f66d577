package cn.com.fennetec.smartplus;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "cn.com.fennetec.smartplus";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 19;
  public static final String VERSION_NAME = "0.2.8";
  public static final String License = "YOUR_SDK_LICENSE";
  public static final String ChannelID = "YOUR_CHANNEL_ID";
  public static final int APP_VERSION = 8;
}

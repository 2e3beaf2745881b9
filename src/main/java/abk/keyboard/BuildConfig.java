package abk.keyboard;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "abk.keyboard";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 369;
  public static final String VERSION_NAME = "5.8";
}

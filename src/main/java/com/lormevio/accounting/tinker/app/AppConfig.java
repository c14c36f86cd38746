package com.lormevio.accounting.tinker.app;

/**
 * Runtime build configuration: whether this is a debug build, the app version, and the id of the
 * applied patch (empty when none is applied).
 */
public class AppConfig {
    public static final boolean DEBUG = false;
    public static final boolean isDebug = DEBUG;
    public static final String APP_VERSION = BaseBuildInfo.VERSION_NAME;
    public static final String PATCH_ID = "";
}

package com.lormevio.accounting.tinker.app;

/**
 * Constants of this build: application id, version, flavor and build type, and the id of the
 * base build that patches apply to.
 */
public class BaseBuildInfo {
    public static final String APPLICATION_ID = "com.lormevio.accounting";
    public static final String VERSION_NAME = "1.0";
    public static final int VERSION_CODE = 1;
    public static final String FLAVOR = "official";
    public static final String BUILD_TYPE = "release";
    public static final String TINKER_ID = "base-" + VERSION_NAME;
}

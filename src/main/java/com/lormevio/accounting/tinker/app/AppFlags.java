package com.lormevio.accounting.tinker.app;

/**
 * Feature switches of this build.
 */
public class AppFlags {
    public static final boolean hideShare = false;
}

package com.brirolio.leduchet;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.brirolio.leduchet";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 114;
    public static final String VERSION_NAME = "1.14";
}

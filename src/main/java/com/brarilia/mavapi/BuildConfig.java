package com.brarilia.mavapi;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String LIBRARY_PACKAGE_NAME = "com.brarilia.mavapi";
    public static final String EngineVersion = "8.3.60.22";
    @Deprecated
    public static final String APPLICATION_ID = "com.brarilia.mavapi";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "";
    public static final int VERSION_CODE = 209;
    public static final String VERSION_NAME = "2.3.0";
}

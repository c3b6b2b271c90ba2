package com.fenrevel.hello;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.fenrevel.hello";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 10000;
    public static final String VERSION_NAME = "1.0.0";
    public static final boolean DEBUG = false;
}

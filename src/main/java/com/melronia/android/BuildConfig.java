package com.melronia.android;

/** Build-time constants generated before compiling Java sources. */
public final class BuildConfig {
    public static final String APPLICATION_ID = "com.melronia.android";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 5;
    public static final String VERSION_NAME = "0.1.4";
    public static final String MELRONIA_HOST = "training-portal.example";
}

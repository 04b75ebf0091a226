package com.melvenia.reply;

/**
 * Compile-time build metadata.
 */
public final class BuildConfig {

    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.melvenia.reply";
    public static final String BUILD_TYPE = "debug";
    public static final String FLAVOR = "web";
    public static final int VERSION_CODE = 82;
    public static final String VERSION_NAME = "1.79";

}

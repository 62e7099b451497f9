package com.solrelia.laundrycat;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.solrelia.laundrycat";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 98;
    public static final String VERSION_NAME = "1.4.1";
    public static final boolean LOG = true;
    public static final String GIT_HASH = "7be0e47";
    public static final String BUILD_TIME = "2023/07/26 20:36";
}

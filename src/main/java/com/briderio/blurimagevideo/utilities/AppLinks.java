package com.briderio.blurimagevideo.utilities;

public class AppLinks {
    /** The store page of an app: append its package name. */
    public static final String PLAY_STORE_URL = "https://play.google.com/store/apps/details?id=";
}

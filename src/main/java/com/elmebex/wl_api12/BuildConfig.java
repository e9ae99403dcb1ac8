package com.elmebex.wl_api12;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}

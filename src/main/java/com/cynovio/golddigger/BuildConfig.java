package com.cynovio.golddigger;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}

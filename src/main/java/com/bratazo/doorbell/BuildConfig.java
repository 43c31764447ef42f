package com.bratazo.doorbell;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}

package com.elratia.android.taxi.driver;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}

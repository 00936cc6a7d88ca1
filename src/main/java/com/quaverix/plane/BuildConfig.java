package com.quaverix.plane;

public final class BuildConfig {
    public final static boolean DEBUG = Boolean.parseBoolean("false");
}

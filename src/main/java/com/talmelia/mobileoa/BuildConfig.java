package com.talmelia.mobileoa;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}

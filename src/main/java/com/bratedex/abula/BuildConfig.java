package com.bratedex.abula;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}

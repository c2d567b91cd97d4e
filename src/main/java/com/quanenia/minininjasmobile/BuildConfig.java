package com.quanenia.minininjasmobile;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}

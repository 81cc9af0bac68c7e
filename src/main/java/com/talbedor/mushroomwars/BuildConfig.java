package com.talbedor.mushroomwars;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}

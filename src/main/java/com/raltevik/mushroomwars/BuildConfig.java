package com.raltevik.mushroomwars;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}

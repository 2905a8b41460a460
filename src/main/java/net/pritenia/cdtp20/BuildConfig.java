package net.pritenia.cdtp20;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}

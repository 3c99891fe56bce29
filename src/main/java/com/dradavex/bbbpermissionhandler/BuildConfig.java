package com.dradavex.bbbpermissionhandler;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}

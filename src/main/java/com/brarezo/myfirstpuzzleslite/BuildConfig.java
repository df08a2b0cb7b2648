package com.brarezo.myfirstpuzzleslite;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}

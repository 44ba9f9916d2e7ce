package com.lantafen.vip777doithuong;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}

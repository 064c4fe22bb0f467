package com.meldaren.pluartmultisimpletest;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}

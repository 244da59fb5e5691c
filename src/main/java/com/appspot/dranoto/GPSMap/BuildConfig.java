package com.appspot.dranoto.GPSMap;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}

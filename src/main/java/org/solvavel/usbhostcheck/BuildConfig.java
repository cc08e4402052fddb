package org.solvavel.usbhostcheck;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}

/*
 * Stand-in for the AT Internet tracker SDK, which no package registry here serves: it sends
 * nothing, and keeps the config, the visitor mode and the screen views that the SDK would send,
 * so that a test can read them.
 */
package com.atinternet.tracker;

public final class ATInternet {
    private static final ATInternet INSTANCE = new ATInternet();
    private final Tracker defaultTracker = new Tracker();

    public static ATInternet getInstance() {
        return INSTANCE;
    }

    public Tracker getDefaultTracker() {
        return defaultTracker;
    }
}

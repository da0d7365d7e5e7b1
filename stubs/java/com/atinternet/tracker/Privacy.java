/* Stand-in for the AT Internet tracker SDK (see ATInternet): keeps the visitor mode and what each mode may keep. */
package com.atinternet.tracker;

import java.util.LinkedHashSet;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Set;
import java.util.Map;

public final class Privacy {
    public enum VisitorMode { OptIn, OptOut, Exempt }

    public enum StorageFeature { VISITOR, CAMPAIGN }

    private static VisitorMode visitorMode;
    private static final Map<String, Set<String>> includedBuffer = new HashMap<>();
    private static final Map<String, Set<StorageFeature>> includedStorage = new HashMap<>();

    private Privacy() {
    }

    public static void setVisitorOptIn() {
        setVisitorMode(VisitorMode.OptIn);
    }

    public static void setVisitorOptOut() {
        setVisitorMode(VisitorMode.OptOut);
    }

    public static void setVisitorMode(VisitorMode mode) {
        visitorMode = mode;
    }

    public static void extendIncludeBufferForVisitorMode(String visitorMode, String... keys) {
        includedBuffer.computeIfAbsent(visitorMode, mode -> new LinkedHashSet<>()).addAll(Arrays.asList(keys));
    }

    public static void extendIncludeStorageForVisitorMode(String visitorMode, StorageFeature... features) {
        includedStorage.computeIfAbsent(visitorMode, mode -> new LinkedHashSet<>()).addAll(Arrays.asList(features));
    }

    public static VisitorMode getVisitorMode() {
        return visitorMode;
    }

    public static Map<String, Set<String>> getIncludedBuffer() {
        return includedBuffer;
    }

    public static Map<String, Set<StorageFeature>> getIncludedStorage() {
        return includedStorage;
    }
}

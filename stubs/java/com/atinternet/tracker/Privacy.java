/* Stand-in for the AT Internet tracker SDK (see ATInternet): keeps the visitor mode and what each mode may keep. */
package com.atinternet.tracker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Privacy {
    public enum VisitorMode { OptIn, OptOut, Exempt }

    public enum StorageFeature { VISITOR, CAMPAIGN }

    private static VisitorMode visitorMode;
    private static final Map<String, List<String>> includedBuffer = new HashMap<>();
    private static final Map<String, List<StorageFeature>> includedStorage = new HashMap<>();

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
        includedBuffer.computeIfAbsent(visitorMode, mode -> new ArrayList<>()).addAll(Arrays.asList(keys));
    }

    public static void extendIncludeStorageForVisitorMode(String visitorMode, StorageFeature... features) {
        includedStorage.computeIfAbsent(visitorMode, mode -> new ArrayList<>()).addAll(Arrays.asList(features));
    }

    public static VisitorMode getVisitorMode() {
        return visitorMode;
    }

    public static Map<String, List<String>> getIncludedBuffer() {
        return includedBuffer;
    }

    public static Map<String, List<StorageFeature>> getIncludedStorage() {
        return includedStorage;
    }
}

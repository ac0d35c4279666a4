/*
 * Returns the exact reference it was given, null included, with no work done on it.
 */
package com.apptracker.android.nativead;

/**
 * Holds the decodeString the bundled code hides its strings behind. The strings stay hidden:
 * it hands its argument back as it is.
 */
public final class ATNativeAdOptions {
    public static String decodeString(String s) {
        return s;
    }
}

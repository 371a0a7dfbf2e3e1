/* Stand-in for the Amazon Mobile Ads SDK class of this name (an ad service, not rebuilt): its settings change nothing. */
package com.amazon.device.ads;

public final class AdRegistration {
    public static void enableLogging(boolean enable) {
    }

    public static void enableTesting(boolean enable) {
    }

    public static void setAppKey(String key) throws IllegalArgumentException {
    }
}

/* Stand-in for the Amazon Mobile Ads SDK class of this name (an ad service, not rebuilt): it only keeps the settings. */
package com.amazon.device.ads;

public final class AdRegistration {
    private static String appKey;

    public static void enableLogging(boolean enable) {
    }

    public static void enableTesting(boolean enable) {
    }

    public static void setAppKey(String key) throws IllegalArgumentException {
        if (key == null || key.length() == 0) {
            throw new IllegalArgumentException("No app key");
        }
        appKey = key;
    }
}

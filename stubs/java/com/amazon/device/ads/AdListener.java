/* Stand-in for the Amazon Mobile Ads SDK listener (an ad service, not rebuilt). */
package com.amazon.device.ads;

public interface AdListener {
    void onAdCollapsed(AdLayout view);

    void onAdExpanded(AdLayout view);

    void onAdFailedToLoad(AdLayout view, AdError error);

    void onAdLoaded(AdLayout view, AdProperties properties);
}

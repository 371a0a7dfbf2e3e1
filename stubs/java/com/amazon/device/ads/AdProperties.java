/* Stand-in for the Amazon Mobile Ads SDK class of this name (an ad service, not rebuilt): it carries nothing. */
package com.amazon.device.ads;

public class AdProperties {
}

/*
 * Drives a banner ad: init must run first, once the activity's layout holds R.id.ad_view, to find
 * that view, register this object as its listener and set the app key. loadNew then requests an
 * ad, or does nothing if no view was found; the listener callbacks are empty.
 */
package com.sf.sp.ads;

import android.app.Activity;
import android.util.Log;

import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.AdListener;
import com.amazon.device.ads.AdProperties;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.AdTargetingOptions;
import com.sf.sp.R;

public class AmazonAdsController implements AdListener {
	private static final String APP_KEY = "YOUR_AMAZON_APP_KEY";
	private static final String LOG_TAG = "amazonads";

	private AdLayout adView;

	public void init(Activity activity) throws Exception {
		AdRegistration.enableLogging(true);
		AdRegistration.enableTesting(true);

		adView = (AdLayout) activity.findViewById(R.id.ad_view);

		if (adView == null) {
			throw new Exception("Ad view not found !");
		}

		// Gets called when ad loads successfully/unsuccessfully
		adView.setListener(this);

		// A rejected key is only logged, and init returns normally with the listener already
		// attached.
		try {
			AdRegistration.setAppKey(APP_KEY);
		} catch (IllegalArgumentException e) {
			Log.e(LOG_TAG, "Exception thrown: " + e.toString());
			return;
		}
	}

	public void loadNew() {
		if (adView != null) {
			AdTargetingOptions adOptions = new AdTargetingOptions();
			adView.loadAd(adOptions);
		}
	}

	@Override
	public void onAdCollapsed(AdLayout arg0) { }

	@Override
	public void onAdExpanded(AdLayout arg0) { }

	@Override
	public void onAdFailedToLoad(AdLayout arg0, AdError arg1) { }

	@Override
	public void onAdLoaded(AdLayout arg0, AdProperties arg1) { }
}

package com.chartboost.sdk;

import android.view.View;

/**
 * Stand-in for the ad SDK's delegate: the callbacks that ChartBoostManager overrides.
 */
public interface ChartBoostDelegate {
	boolean shouldRequestInterstitial();

	boolean shouldDisplayInterstitial(View interstitialView);

	void didFailToLoadInterstitial();

	void didDismissInterstitial(View interstitialView);

	void didCloseInterstitial(View interstitialView);

	void didClickInterstitial(View interstitialView);
}

package com.daldavel.cpi.chartboost;

/**
 * The calls a game, Unity or the native side makes on ChartBoostManager.
 */
public interface ChartBoostManagerCallback {
	void install(String appId, String appSignature);

	void setEnable(boolean isEnable);

	void loadInterstitial();

	/**
	 * Showing before anything is loaded only logs "Please loadInterstitial!".
	 */
	void showInterstitial();
}

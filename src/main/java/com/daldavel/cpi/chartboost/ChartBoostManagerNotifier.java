package com.daldavel.cpi.chartboost;

/**
 * Handed in by a game or by Unity to get ChartBoostManager's event codes on the UI thread.
 */
public interface ChartBoostManagerNotifier {
	/**
	 * Called on the main thread, as the tests check.
	 */
	void onChartboostResultInUi(int resultType);
}

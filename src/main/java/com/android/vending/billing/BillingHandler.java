package com.android.vending.billing;

import android.app.Activity;

/**
 * Gets BillingService's answers while it is registered there; made by the billing module with the
 * game's activity.
 */
public abstract class BillingHandler {
	protected final Activity activity;

	public BillingHandler(Activity activity) {
		this.activity = activity;
	}

	/** The Market's code for a support check, or for a purchase or restore request that failed. */
	public abstract void onCheckBillingSupportedResponse(int result_code);

	/**
	 * Called only after a restore request the Market answered with result 0.
	 */
	public abstract void onRestoreTransactionResponse(int responseCode);

	/** The Market could not be reached: its code for that (2, service unavailable), the request's start id. */
	public abstract void onError(int value, int code);

	/** Purchases the Market reported are stored in BillingDatabase. */
	public abstract void onPurchaseStateChange();
}

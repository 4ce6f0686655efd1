package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Stand-in for the API of the Market's billing service, which BillingService binds to: one call,
 * a request Bundle in and an answer Bundle out. BILLING_REQUEST names the request:
 * CHECK_BILLING_SUPPORTED, REQUEST_PURCHASE (with ITEM_ID and DEVELOPER_PAYLOAD) or
 * RESTORE_TRANSACTIONS. The answer holds RESPONSE_CODE (0 ok, 1 user canceled, 2 service
 * unavailable, 3 billing unavailable, 4 item unavailable, 5 developer error, 6 error) and, for an
 * ok purchase or restore, INAPP_SIGNED_DATA ({"orders": [...]}, each order with orderId,
 * productId, purchaseState 0 purchased, 1 canceled or 2 refunded, developerPayload, currency and
 * price) with its INAPP_SIGNATURE.
 */
public interface IMarketBillingService extends IInterface {
	String MARKET_PACKAGE = "com.android.vending";
	String BIND_ACTION = "com.android.vending.billing.MarketBillingService.BIND";
	String BILLING_REQUEST = "BILLING_REQUEST";
	String ITEM_ID = "ITEM_ID";
	String DEVELOPER_PAYLOAD = "DEVELOPER_PAYLOAD";
	String RESPONSE_CODE = "RESPONSE_CODE";
	String INAPP_SIGNED_DATA = "INAPP_SIGNED_DATA";
	String INAPP_SIGNATURE = "INAPP_SIGNATURE";

	Bundle sendBillingRequest(Bundle request) throws RemoteException;

	/** What the Market's service hands BindService's caller; asInterface turns it back into the API. */
	abstract class Stub extends Binder implements IMarketBillingService {
		private static final String DESCRIPTOR = "com.android.vending.billing.IMarketBillingService";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static IMarketBillingService asInterface(IBinder binder) {
			// Only an in-process binder works here; a remote one gives null, where AIDL code
			// returns a proxy.
			return (IMarketBillingService) binder.queryLocalInterface(DESCRIPTOR);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}

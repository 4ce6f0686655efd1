/*
 * Turns each start intent into one Market billing request. onStartCommand cuts the action prefix
 * to get the request name, packs it with the item id and order key into a Bundle, binds the Market
 * and sends the bundle once connected, then unbinds and stops that start id. answered sends failed
 * codes and support checks to onCheckBillingSupportedResponse. Otherwise it stores the reported
 * orders and notifies the handler. The handler is a static field shared by every service instance;
 * it is set and cleared through registerHandler and unregisterHandler.
 */
package com.android.vending.billing;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.daldavel.module.inapp.DefaultBilling;
import com.daldavel.module.inapp.googleinapp.GoogleInAppBilling;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Carries the billing module's requests (check billing supported, request purchase, restore
 * transactions) to the Market's billing service, stores the purchases it reports in
 * BillingDatabase and hands its answers to the registered handler.
 */
public class BillingService extends Service {
	private static final String TAG = "BillingService";
	// The Market's response code for a request that went through.
	private static final int RESULT_OK = 0;
	/**
	 * Reported through onError both when binding fails and when the remote call throws.
	 */
	private static final int RESULT_SERVICE_UNAVAILABLE = 2;

	/**
	 * Static, so a handler registered by the module reaches whatever instance handles the next
	 * intent; null means nobody is listening.
	 */
	private static BillingHandler handler = null;

	public static void registerHandler(BillingHandler billingHandler) {
		handler = billingHandler;
	}

	public static void unregisterHandler() {
		handler = null;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not offered; work arrives only through start intents.
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		// Only the prefix's length is used, so the action must begin with the prefix; for example,
		// prefix plus REQUEST_PURCHASE yields the request REQUEST_PURCHASE.
		String prefix = Utility.getString(20);
		final String request = intent.getAction().substring(prefix.length());
		final Bundle bundle = new Bundle();
		bundle.putString(IMarketBillingService.BILLING_REQUEST, request);
		// Extras absent from the intent, such as the item on a support check, go into the bundle
		// as null.
		bundle.putString(IMarketBillingService.ITEM_ID, intent.getStringExtra(Utility.getString(28)));
		bundle.putString(IMarketBillingService.DEVELOPER_PAYLOAD, intent.getStringExtra(Utility.getString(29)));

		// The callback runs later on the main thread, so request, bundle and startId are captured
		// as finals for it.
		boolean bound = bindService(new Intent(IMarketBillingService.BIND_ACTION)
				.setPackage(IMarketBillingService.MARKET_PACKAGE), new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder service) {
				try {
					answered(request, IMarketBillingService.Stub.asInterface(service).sendBillingRequest(bundle));
				} catch(RemoteException e) {
					error(startId);
				}
				// Each request unbinds its own connection, and stopSelf(startId) ends the service
				// only if this was the latest start, so requests still in flight keep it alive.
				unbindService(this);
				stopSelf(startId);
			}

			public void onServiceDisconnected(ComponentName name) {
			}
		}, Context.BIND_AUTO_CREATE);
		// A false result means no Market service matched, so the callback will never run; the
		// error and the stop have to happen here.
		if(!bound) {
			error(startId);
			stopSelf(startId);
		}
		return START_NOT_STICKY;
	}

	private void error(int startId) {
		Log.i(TAG, "Market billing service unavailable");
		if(handler != null) {
			handler.onError(RESULT_SERVICE_UNAVAILABLE, startId);
		}
	}

	private void answered(String request, Bundle answer) {
		int code = answer.getInt(IMarketBillingService.RESPONSE_CODE);
		Log.i(TAG, request + " : " + code);
		// Read once, so every check below uses the same handler.
		BillingHandler billingHandler = handler;
		// A purchase answered 1 reaches onCheckBillingSupportedResponse with 1, and so does
		// CHECK_BILLING_SUPPORTED answered 0.
		if(code != RESULT_OK || request.equals(Utility.getString(14))) {
			if(billingHandler != null) {
				billingHandler.onCheckBillingSupportedResponse(code);
			}
			return;
		}

		// Stored even when no handler is registered, so the reported purchase is not lost.
		boolean stored = store(answer);
		if(billingHandler == null) {
			// Nobody listens now: the module processes what is stored when it resumes.
			if(stored) {
				GoogleInAppBilling.isCBSuccess = false;
			}
			return;
		}
		if(stored) {
			billingHandler.onPurchaseStateChange();
		}
		// For a restore, onRestoreTransactionResponse comes after onPurchaseStateChange, so the
		// stored rows already exist when it arrives.
		if(request.equals(Utility.getString(18))) {
			billingHandler.onRestoreTransactionResponse(code);
		}
	}

	/** Stores the reported orders; the Market's refunded (2) is stored as the module's 3. */
	private boolean store(Bundle answer) {
		// A new helper for each answer, closed in finally.
		BillingDatabase db = new BillingDatabase(this);
		try {
			String signature = answer.getString(IMarketBillingService.INAPP_SIGNATURE);
			// A missing orders key throws JSONException; rows inserted before an exception stay in
			// the database even though false is returned.
			JSONArray orders = new JSONObject(answer.getString(IMarketBillingService.INAPP_SIGNED_DATA))
					.getJSONArray("orders");
			for(int i=0; i<orders.length(); i++) {
				JSONObject order = orders.getJSONObject(i);
				String transactionId = order.getString("orderId");
				// With auto logging, only orderId and signature are kept, in the sended table.
				if(DefaultBilling.useAutoLogging) {
					db.insertSendedData(transactionId, signature);
				} else {
					// State 2 is stored as 3 and other states are stored as they are; quantity is
					// always "1"; optString turns a missing currency, price or payload into an
					// empty string.
					int state = order.getInt("purchaseState");
					db.insertPurchase(String.valueOf(state == 2 ? 3 : state), order.getString("productId"), "1",
							order.optString("currency"), order.optString("price"), transactionId, signature,
							order.optString("developerPayload"));
				}
			}
			// An empty orders array counts as nothing stored, so no state change is reported.
			return orders.length() > 0;
		} catch(JSONException e) {
			Log.i(TAG, "unreadable purchase data : " + e);
			return false;
		} finally {
			db.close();
		}
	}
}

package com.daldavel.module.inapp;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.daldavel.module.AppStateAdapter;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

/**
 * The in-app billing calls a game makes; each leads to the hook a store's module overrides, and
 * results reach the game's native side with the game's callback reference.
 */
public abstract class DefaultBilling extends AppStateAdapter {
	private static final String TAG = "InAppBilling";

	// Purchase states as stored in BillingDatabase.
	protected static final int BILLING_PURCHASED = 0;
	/**
	 * The Market's refunded state 2 is stored as 3, so these constants match BillingDatabase rows,
	 * not the Market's codes.
	 */
	protected static final int BILLING_REFUNDED = 3;

	// Results of the server that checks purchases.
	protected static final int PURCHASE_SUCCESS_AND_RESULT_APP = 0;
	protected static final int PURCHASE_SUCCESS_ANDNOT_RESULT_APP = 1;
	protected static final int PURCHASE_FAIL_CANCLE = 2;
	protected static final int PURCHASE_FAIL_NOT_FOUND = 3;
	protected static final int PURCHASE_FAIL_ETC = 4;

	// Results handed to the game.
	protected static final int CPI_PURCHASE_SUCCESS = 0;
	/**
	 * Market failure codes and unconfirmed checks reach the game as 3.
	 */
	protected static final int CPI_PURCHASE_SERVERERROR = 3;
	protected static final int CPI_PURCHASE_CANCELED = 4;
	protected static final int CPI_PURCHASE_DEFERRED = 5;

	/**
	 * Static, so the Activity given to the most recently constructed module is used by every
	 * instance.
	 */
	protected static Activity activity;
	/** With auto logging, purchases are kept as send records; BillingService reads it. */
	public static boolean useAutoLogging = false;

	protected String VERSION = "";
	protected String appid = "";
	/**
	 * Handed back as the first argument of every nativeInAppCallback; 0 until set.
	 */
	protected int CallBackRef = 0;
	protected boolean useRestoring = false;
	protected boolean isUseTestServer = false;
	/**
	 * Kept in cents: as the tests show, a 1.50 refund leaves -150, and a later 2.75 purchase
	 * reports 125 and leaves 0.
	 */
	protected int totalValue = 0;

	protected DefaultBilling(Activity _activity) {
		activity = _activity;
	}

	public int initialize(String[] pids, String appid, boolean useAutoLogging, int cbRef) {
		// Returns whatever the hook returns; the store module in the tests returns 1.
		return iapInitialize(pids, appid, useAutoLogging, cbRef);
	}

	public void uninitialize() {
		iapUninitialize();
	}

	public void storeStart() {
		iapStoreStart();
	}

	public void storeEnd() {
		iapStoreEnd();
	}

	public void restoreItem(String hubuid) {
		iapRestoreItem(hubuid);
	}

	public void buyItem(String pid, int quantity, String hubuid, String orderKey) {
		iapBuyItem(pid, quantity, hubuid, orderKey);
	}

	public void buyFinish() {
		iapBuyFinish();
	}

	@Override
	public void onActivityPaused() {
		pause();
	}

	@Override
	public void onActivityResumed() {
		resume();
	}

	protected abstract int iapInitialize(String[] pids, String appid, boolean useAutoLogging, int cbRef);

	protected abstract void iapUninitialize();

	protected abstract void iapStoreStart();

	protected abstract void iapStoreEnd();

	protected abstract void iapRestoreItem(String hubuid);

	protected abstract void iapBuyItem(String pid, int quantity, String hubuid, String orderKey);

	protected abstract void iapBuyFinish();

	protected abstract void pause();

	protected abstract void resume();

	protected void LogI(String msg) {
		Log.i(TAG, msg);
	}

	/** Hands a result, with the game's callback reference, to the game's native side. */
	protected void resultPostInApp(int resultCode, String pid, int quantity, String hubuid, String orderKey,
			String message) {
		LogI("resultPostInApp : " + resultCode + " " + message);
		// A native method: the library must already be loaded, or this throws
		// UnsatisfiedLinkError.
		nativeInAppCallback(CallBackRef, resultCode, pid, quantity, hubuid, orderKey, message);
	}

	public native void nativeInAppCallback(int callBackRef, int resultCode, String pid, int quantity,
			String hubuid, String orderKey, String message);

	protected boolean checkNetworkState() {
		ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// No active network and a network that is not yet connected both count as offline.
		if(info == null || !info.isConnected()) {
			LogI("network is not connected");
			return false;
		}
		return true;
	}

	/** POSTs the body to the address; the reply, or null when the server cannot be reached. */
	protected String sendToServer(String body, String address) {
		// Declared outside the try so that finally can disconnect after a failed send.
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(address).openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			OutputStream out = connection.getOutputStream();
			// Encoded as UTF-8 to match the charset in the header.
			out.write(body.getBytes("UTF-8"));
			out.close();

			InputStream in = connection.getInputStream();
			// Reads until the server closes the stream; an HTTP error status throws at
			// getInputStream and ends in null.
			String reply = new String(in.readAllBytes(), "UTF-8");
			in.close();
			return reply;
		} catch(Exception e) {
			LogI("sendToServer : " + e);
			return null;
		} finally {
			if(connection != null) {
				connection.disconnect();
			}
		}
	}

	/** The price as a number; 0 when it is missing or not a number. */
	protected double parseDouble(String value) {
		try {
			// Null, an empty string or non-numeric text gives 0, so a missing price counts as 0.
			return Double.parseDouble(value);
		} catch(Exception e) {
			return 0;
		}
	}

	protected String GetMACAddress() {
		WifiManager wifi = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifi.getConnectionInfo();
		// Null when no Wi-Fi connection info is available.
		return info == null ? null : info.getMacAddress();
	}

	/** An id made once for this install and kept in the app's preferences. */
	protected String GetUDID() {
		SharedPreferences preferences = activity.getSharedPreferences(TAG, Context.MODE_PRIVATE);
		String udid = preferences.getString("udid", null);
		// Created on the first call only; later calls return the same id, which the tests check
		// across two bodies.
		if(udid == null) {
			udid = UUID.randomUUID().toString();
			// apply writes in the background, but the next read already sees the value.
			preferences.edit().putString("udid", udid).apply();
		}
		return udid;
	}
}

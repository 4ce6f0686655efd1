/*
 * Implements DefaultBilling on top of a Google billing service that is driven by intents. A buy or
 * restore stores its request in static fields and asks BillingService whether billing is
 * supported. The registered handler then starts the purchase or restore intent, or reports failure
 * through resultPostInApp. Purchase rows in BillingDatabase are checked by a background thread
 * that posts each row to a server and deletes rows according to the reply. With auto logging,
 * "sended" rows and log rows are drained instead, and no result is posted. The handler receives
 * callbacks only between iapInitialize or resume and the next pause or uninitialize.
 */
package com.daldavel.module.inapp.googleinapp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.android.vending.billing.BillingDatabase;
import com.android.vending.billing.BillingHandler;
import com.android.vending.billing.BillingService;
import com.android.vending.billing.Utility;
import com.daldavel.module.inapp.DefaultBilling;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleInAppBilling extends DefaultBilling {

	/**
	 * Each worker thread is static and at most one of each is started at a time: a request that
	 * arrives while one is alive is dropped, not queued.
	 */
	private static Thread sendThread                   = null;
	private static Thread logThread                    = null;
	/**
	 * Shared by show and dismiss; dismiss closes whichever dialog was assigned last.
	 */
	private static ProgressDialog progressDialog       = null;
	
	static BillingService googleBillingService         = null;
	static BillingHandler googleInAppHandler           = null;

    /**
     * The pending request fields: iapBuyItem and iapRestoreItem fill them before the support
     * check, and the handler reads them to build intents and result posts.
     */
    static String pid                              = "";
    static int quantity                            = 0;
    static String hubuid                         = "";
    static String orderKey                              = "";
    /**
     * Tells the handler which intent to start once billing is supported: true means a purchase
     * carrying pid and orderKey, false means a restore.
     */
    private static boolean googleIsPurchase                 = true;
    
    private class GoogleInAppHandler extends BillingHandler {
		
		public GoogleInAppHandler(Activity activity) {
			super(activity);
		}
		
		@Override
		public void onCheckBillingSupportedResponse(int result_code) {

	        // Code 0 lets the request proceed, 1 is posted as a user cancel, and every other code
	        // is posted as a server error with its own message.
	        switch(result_code) {
	            case 0:
	            	LogI("BillingSupported Response Code : result_ok");

					if(googleIsPurchase) {
						GoogleInAppBilling.activity.runOnUiThread(new Runnable() {
							public void run() {
								Intent intent = new Intent(Utility.getString(20) + Utility.getString(15));
								intent.setClass(GoogleInAppBilling.activity.getBaseContext(), BillingService.class);
								intent.putExtra(Utility.getString(28), pid);
								intent.putExtra(Utility.getString(29), orderKey);
								GoogleInAppBilling.activity.startService(intent);
							}
						});
					} else {
						// Set before the restore intent is sent, so a second iapRestoreItem only
						// shows a toast instead of starting another restore.
						useRestoring = true;

						GoogleInAppBilling.activity.runOnUiThread(new Runnable() {
							public void run() {
								Intent intent = new Intent(Utility.getString(20) + Utility.getString(18));
								intent.setClass(GoogleInAppBilling.activity.getBaseContext(), BillingService.class);
								GoogleInAppBilling.activity.startService(intent);
							}
						});
					}
	                break;
				
				case 1:
					LogI("BillingSupported Response Code : result_user_canceled");
					resultPostInApp(CPI_PURCHASE_CANCELED, pid, quantity, hubuid, orderKey, "User canceled");
					break;
					
	            case 2:
	                LogI("BillingSupported Response Code : network connection is down");
                    resultPostInApp(CPI_PURCHASE_SERVERERROR, pid, quantity, hubuid, orderKey, "Network connection is down");
	                break;
	                
	            case 3:
	                LogI("BillingSupported Response Code : billing is not available. because the API_VERSION");
                    resultPostInApp(CPI_PURCHASE_SERVERERROR, pid, quantity, hubuid, orderKey, "billing is not available. because the API_VERSION");
	                break;
	                
	            case 4:
	                LogI("BillingSupported Response Code : Android Market cannot find the requested item in the application's product list");
                    resultPostInApp(CPI_PURCHASE_SERVERERROR, pid, quantity, hubuid, orderKey, "Cannot find the requested item");
	                break;
	                
	            case 5:
	                LogI("BillingSupported Response Code : need billing permission");
                    resultPostInApp(CPI_PURCHASE_SERVERERROR, pid, quantity, hubuid, orderKey, "Need billing permission");
	                break;
	                
	            case 6:
	                LogI("BillingSupported Response Code : unexpected server error");
                    resultPostInApp(CPI_PURCHASE_SERVERERROR, pid, quantity, hubuid, orderKey, "Server error");
	                break;
	                
	            default:
	                LogI("BillingSupported Response Code : "+result_code);
                    resultPostInApp(CPI_PURCHASE_SERVERERROR, pid, quantity, hubuid, orderKey, "BUY_FAILED");
	                break;
	        }
	        // Any non-zero code clears useRestoring; code 0 leaves it as it is, which is true
	        // after the restore branch.
	        useRestoring = (result_code == 0 ? useRestoring : false);
		}

		@Override
		public void onRestoreTransactionResponse(int responseCode) {
			LogI("onRestoreTransactionResponse");
			useRestoring = false;
		}
		
		@Override
		public void onError(int value, int code) {
			LogI("onError : "+value+"-"+code);
			useRestoring = false;
			
			// The two error values go into the posted message, for example "ErrorCode : 3-7" for
			// onError(3, 7).
			resultPostInApp(CPI_PURCHASE_SERVERERROR, pid, quantity, hubuid, orderKey, "ErrorCode : "+value+"-"+code);	
		}
		
		@Override
		public void onPurchaseStateChange() {
			LogI("onPurchaseStateChange");
			
			// The worker thread reads useRestoring only at its end, after this line may already
			// have cleared it.
			processPurchasedData();
			useRestoring = false;
		}
	}
    
    public GoogleInAppBilling(Activity _activity) {
		super(_activity);
		// Sent to the server as "libver" in every post body.
		VERSION = "2.4.0";
		// Both objects are static, so each new instance replaces the service and handler of the
		// previous one.
		googleBillingService = new BillingService();
		googleInAppHandler = new GoogleInAppHandler(activity);
	}
    
	@Override
	protected int iapInitialize(String[] pids, String _appid, boolean _useAutoLogging, int cbRef) {
		LogI("initialize");
		
		appid = _appid;
		useAutoLogging = _useAutoLogging;
		CallBackRef = cbRef;
		// The handler must be registered before any support check, because only the registered
		// handler continues the flow; this method always returns 1.
		BillingService.registerHandler(googleInAppHandler);
		return 1;
	}
	
	@Override
	protected void iapUninitialize() {
		LogI("uninitialize");
		
		BillingService.unregisterHandler();
		CallBackRef = 0;
		appid = "";
	}

	@Override
	protected void iapStoreStart() {
		LogI("StoreStart");
		
		// With auto logging, pending "sended" rows take precedence and log rows are sent only when
		// there are none. Without it, leftover purchase rows are verified again.
		BillingDatabase db = new BillingDatabase(activity.getApplicationContext());
		if (useAutoLogging)
		{
			// The database is closed here before any worker starts, because each worker opens its
			// own.
			String mSendedData[][] = db.getSendedData();
			String mLogData[][] = db.getLogData();
			db.close();

			if(mSendedData != null && mSendedData.length > 0) {
				processPurchasedData();
			} else if(mLogData != null && mLogData.length > 0) {
				sendLog();
			}
		}
		else {
			String mData[][] = db.getPurchaseData();
			db.close();

			if(mData != null && mData.length > 0) {
				processPurchasedData();
			}
		}
	}
	
	@Override
	protected void iapStoreEnd() {
		LogI("StoreEnd");
		
		if (useAutoLogging)
		{
			BillingDatabase db = new BillingDatabase(activity.getApplicationContext());
			String mLogData[][] = db.getLogData();
			db.close();
			if(mLogData != null && mLogData.length > 0) {
				sendLog();
			}
		}
	}
	
	@Override
	protected void iapRestoreItem(String _hubuid) {
		LogI("RestoreItem");
		
		// When the network check fails, nothing is posted, so the caller gets no result for this
		// restore.
		if(checkNetworkState())
		{
			if(useRestoring) 
			{
				activity.runOnUiThread(new Runnable() {
					public void run()
					{
						Toast.makeText(activity, "Now being restored...", Toast.LENGTH_SHORT).show();
					}
				});
			}
			else 
			{
				googleIsPurchase = false;
				hubuid = _hubuid;
				googleInAppCheckBillSupport();
			}
		}
	}
	
	@Override
	protected void iapBuyItem(String _pid, int _quantity, String _hubuid, String _orderKey) {
		LogI("BuyItem");
		// A new purchase is refused while unverified rows remain; those rows are processed
		// instead, and the result posted is for their pid, not _pid.
		BillingDatabase db = new BillingDatabase(activity.getApplicationContext());
		String mData[][] = db.getPurchaseData();
		db.close();

		if(mData != null && mData.length > 0) {
			LogI("Found previous progress.");
			activity.runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(activity, "Found previous progress. Please try again later.", Toast.LENGTH_SHORT).show();
				}
			});
			
			processPurchasedData();
		} else {
			googleIsPurchase = true;
			pid = _pid;
			quantity = _quantity;
			hubuid = _hubuid;
			orderKey = _orderKey;
			googleInAppCheckBillSupport();
		}
	}
	
	@Override
	protected void iapBuyFinish() {
		LogI("BuyFinish, Receive CB");

		// Deletes the first pending row by its key in column 0. If more rows remain they are
		// processed again; with auto logging, the last deletion leads to sendLog. The finally
		// block closes the database on every path.
		BillingDatabase db = new BillingDatabase(activity.getApplicationContext());
		try {
			if (useAutoLogging)
			{
				String mData[][] = db.getSendedData();
				if(mData != null && mData.length > 0) {
					db.deleteSendedData(mData[0][0]);
					db.close();

					if(mData.length > 1) {
						processPurchasedData();
					} else {
						sendLog();
					}
				}
			}
			else {
				String mData[][] = db.getPurchaseData();
				if(mData != null && mData.length > 0) {
					db.deletePurchase(mData[0][0]);	
					db.close();
					
					if(mData.length > 1) 
					{
						processPurchasedData();
					}
				}
			}
		} finally {
			db.close();
		}
	}
	
	/**
	 * Whenever this is false, the next resume re-runs purchase processing and sets it back to
	 * true.
	 */
	public static boolean isCBSuccess = true;
	
	@Override
	protected void pause() {
		LogI("pause");

		// Pause drops the handler registration, and resume restores it.
		BillingService.unregisterHandler();
	}
	
	@Override
	protected void resume() {
		LogI("resume");
		
		BillingService.registerHandler(googleInAppHandler);
		if(!isCBSuccess) {
			LogI("resume = onPurchaseStateChange");
			processPurchasedData();
			useRestoring = false;
			isCBSuccess = true;
		}
	}
	
	/**
	 * Only asks whether billing is supported; the registered handler's
	 * onCheckBillingSupportedResponse then picks the purchase or restore intent from
	 * googleIsPurchase.
	 */
	private static void googleInAppCheckBillSupport() {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				Intent intent = new Intent(Utility.getString(20) + Utility.getString(14));
				intent.setClass(activity.getBaseContext(), BillingService.class);
				activity.startService(intent);
			}
		});
	}
	
	private void processPurchasedData() {
		LogI("processPurchasedData");

		// Starts a worker only if none exists or the previous one has finished; otherwise the call
		// does nothing.
		if (sendThread == null || (sendThread != null && !sendThread.isAlive())) {
			sendThread = new Thread(new Runnable() {
				
				@Override
				public void run() {
					// With auto logging this value is computed per row but never posted. Without
					// it, the value is replaced by the decision after the loop.
					int responseCode = CPI_PURCHASE_SUCCESS;		// default result_ok
					ProgressDialogShow();
					BillingDatabase db = new BillingDatabase(activity.getApplicationContext());
					
					try {
						// 작업을 실제로 수행한다.
						String mData[][] = null;

						if (useAutoLogging)
						{
							mData = db.getSendedData();
						}
						else
						{
							mData = db.getPurchaseData();
						}

						// Logs the first three columns of each row, which both row layouts have.
						for(int i=0; mData != null && i<mData.length; i++) 
						{
							LogI("mData["+i+"][0] : "+mData[i][0]);
							LogI("mData["+i+"][1] : "+mData[i][1]);
							LogI("mData["+i+"][2] : "+mData[i][2]);
						}

						String currency		= null;
						String price			= null;
						String pid				= null;
						String transactionId	= null;
						String signature		= null;
						String response			= null;
						int result				= -1;
						int state				= -1;
						
						int tmpTotalValue		= 0;
						int realValue			= 0;
						boolean verified		= false;


						// Row layout without auto logging: key, state, pid, quantity, currency, price,
						// transactionId, signature, orderKey; with it: key, transactionId, signature.
						// Index 0, the key, is what the delete calls take.
						for (int i=0; mData != null && i<mData.length; i++) {
							result = -1;
							if (useAutoLogging) {
								int index = 1;
								transactionId		= mData[i][index++];
								signature			= mData[i][index++];
							}
							else {
								int index			= 1;
								int purchaseState	= Integer.parseInt(mData[i][index++]);
								// Any state other than purchased or refunded becomes -1, and a row
								// with that state adds nothing to the total.
								state				= purchaseState == BILLING_PURCHASED ? BILLING_PURCHASED : (purchaseState == BILLING_REFUNDED ? BILLING_REFUNDED : -1);
								pid					= mData[i][index++];	// This order of String Array is very important!!!!!!!!!!!!!!!!
								index++;			// mQuantity
								currency			= mData[i][index++];
								price				= mData[i][index++];
								transactionId		= mData[i][index++];
								signature			= mData[i][index++];
								index++;			// ORDERKEY

								LogI("state : "+state);
								LogI("pid : "+pid);
								LogI("currency : "+currency);
								LogI("price : "+price);
								LogI("transactionId : "+transactionId);
								LogI("signature : "+signature);	
							}
							
							// The body is the device and app data with this row's transaction and signature.
							response = sendToServer(strPostDataBuilder(1, transactionId, signature), isUseTestServer? Utility.getString(50) : Utility.getString(49));
														
							if (useAutoLogging) {
								if(response != null) {
									JSONObject toBeParsed = null;
									String errormsg = "";
									try {
										toBeParsed = new JSONObject(response);
										// result is reset for each row, so a null or unparsable
										// reply leaves it -1 and the switch below does nothing.
										result = toBeParsed.getInt("result");
										errormsg = toBeParsed.optString("errormsg");

										if(result == PURCHASE_SUCCESS_AND_RESULT_APP) {
											responseCode = CPI_PURCHASE_SUCCESS;	// result_ok
										} else if(result == PURCHASE_FAIL_CANCLE) {
											responseCode = CPI_PURCHASE_CANCELED;	// user canceled
										} else if(result == PURCHASE_FAIL_NOT_FOUND) {
											responseCode = CPI_PURCHASE_SERVERERROR;// error
										} else {
											responseCode = CPI_PURCHASE_SERVERERROR;
										}
										
										errormsg = "ErrorCode: "+errormsg;
										LogI("ErrorMsg : "+errormsg);
									} catch (JSONException e) {
										e.printStackTrace();
									}
								} else {
									LogI("responseStr is null");
								}
								
								// Rows that succeeded, or succeeded without a result, stay in the
								// table for iapBuyFinish to delete. Cancel and other failures are
								// removed now.
								switch(result) {
								case PURCHASE_SUCCESS_AND_RESULT_APP:
									LogI("sending : success");
									break;
								case PURCHASE_SUCCESS_ANDNOT_RESULT_APP:
									break;
								case PURCHASE_FAIL_CANCLE:
									db.deleteSendedData(mData[i][0]);
									break;
								case PURCHASE_FAIL_ETC:
									db.deleteSendedData(mData[i][0]);
									break;
								default:
									break;
								}
							}
							else {
								if(response != null) {
									JSONObject toBeParsed = null;
									String errormsg = "";
									try {
										toBeParsed = new JSONObject(response);
										result = toBeParsed.getInt("result");
										errormsg = toBeParsed.optString("errormsg");
										errormsg = "ErrorCode: "+errormsg;
										LogI("ErrorMsg : "+errormsg);
									} catch (JSONException e) {
										e.printStackTrace();
									}
								} else {
									LogI("responseStr is null");
								}
								
								// On success the row is deleted, marked verified, and its price is
								// added in cents. For example, a purchased row priced "1.50" adds
								// 150 and a refunded one subtracts 150. Other results delete the
								// row (cancel, etc) or keep it for a later run.
								switch(result) {
								case PURCHASE_SUCCESS_AND_RESULT_APP:
									LogI("sending : success");
									db.deletePurchase(mData[i][0]);
									verified = true;
									
									if(state == BILLING_PURCHASED) {
										tmpTotalValue += (int)(parseDouble(price)*100);
									} else if(state == BILLING_REFUNDED) {
										tmpTotalValue -= (int)(parseDouble(price)*100);
									}
									
									break;
								case PURCHASE_SUCCESS_ANDNOT_RESULT_APP:
									break;
								case PURCHASE_FAIL_CANCLE:
									db.deletePurchase(mData[i][0]);
									break;
								case PURCHASE_FAIL_ETC:
									db.deletePurchase(mData[i][0]);
									break;
								default:
									break;
								}
							}
						}

						// Example: tmp -150 with totalValue 0 gives realValue 0 and totalValue
						// -150. A later run with tmp +300 gives a sum of 150, so realValue 150 and
						// totalValue 0.
						realValue = (tmpTotalValue + totalValue >= 0 ? tmpTotalValue + totalValue : 0);
						totalValue = (tmpTotalValue + totalValue >= 0 ? 0 : tmpTotalValue + totalValue);	// a negative sum is carried over in totalValue

						LogI("realValue: "+realValue+", totalValue: "+totalValue);

						if (useAutoLogging)
						{}
						else 
						{
							// A positive realValue, or any verified row outside a restore, counts
							// as success. With no verification outside a restore, a server error
							// is posted. During a restore, anything short of positive value is
							// posted as deferred.
							if (realValue > 0 || (!useRestoring && verified)) {
								responseCode = CPI_PURCHASE_SUCCESS; // Success. Start purchase req. process
							} else if (!useRestoring) {
								responseCode = CPI_PURCHASE_SERVERERROR; // Server did not confirm the purchase
							} else {
								responseCode = CPI_PURCHASE_DEFERRED; // Already processing or no need
							}
							// pid here is the thread's local copy from the last non-auto-logging
							// row, not the static request pid, and the quantity is always 1.
							resultPostInApp(responseCode, pid, 1, hubuid, orderKey, "");
						}
					}
					finally {
						if(db != null) {
							db.close();
						}
						ProgressDialogDismiss();
					}
				}
			});
			sendThread.start();
		}
		
	}

	private void sendLog() {
		LogI("sendLog");

		// Column 0 of each log row is both the body posted and the key used to delete the row.
		// Success and cancel replies remove the row; any other result keeps it for the next send.
		if(logThread == null || (logThread != null && !logThread.isAlive())) {
			logThread = new Thread(new Runnable() {
				
				@Override
				public void run() {
					BillingDatabase db = new BillingDatabase(activity.getApplicationContext());
					try {
						String responseStr = null;
						
						JSONObject toBeParsed = null;
						int resultLog = -1;
						String errormsg_log;
						
						// 작업을 실제로 수행한다.
						String mData[][] = db.getLogData();

						for(int i=0; mData != null && i<mData.length; i++) {
							LogI("logData["+i+"][0] : "+mData[i][0]);
						}

						if(mData != null) {
							for (int i=0; i<mData.length; i++) 
							{
								responseStr = sendToServer(mData[i][0], isUseTestServer? Utility.getString(50) : Utility.getString(49));

								if(responseStr != null) {
									try {
										toBeParsed = new JSONObject(responseStr);
										resultLog = toBeParsed.getInt("result");
										errormsg_log = toBeParsed.optString("errormsg");

										LogI("ErrorMsg : "+errormsg_log);
									} catch (JSONException e) {
										e.printStackTrace();
									}
								} else {
									LogI("responseStr is null");
								}
								
								switch(resultLog) {
								case PURCHASE_SUCCESS_AND_RESULT_APP: 
									db.deleteLogData(mData[i][0]);
									break;
								case PURCHASE_FAIL_CANCLE:
									db.deleteLogData(mData[i][0]);
									break;
								default:
									break;
								}
							}
						}
					} finally {
						if(db != null) {
							db.close();
						}
					}
				}
			});
			logThread.start();
		}
	}
	
	private ProgressDialog onCreateProgressDialog() {
		ProgressDialog pDialog;
		pDialog = new ProgressDialog(activity);
		pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pDialog.setMessage("Checking your billing information...");
		pDialog.setCancelable(true);
		
		return pDialog;
	}
	
	/**
	 * synchronized only covers posting the Runnable. Creating and showing the dialog run on the UI
	 * thread, and any exception there is printed and swallowed.
	 */
	final synchronized void ProgressDialogShow() {
		LogI("Show Dialog");
		activity.runOnUiThread(new Runnable() {
			public void run() {
				try {
					progressDialog = onCreateProgressDialog();
					progressDialog.show();
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * If no dialog was ever created, dismiss throws on the null field; that exception is caught
	 * and printed.
	 */
	final synchronized void ProgressDialogDismiss() {
		LogI("Dismiss Dialog");
		activity.runOnUiThread(new Runnable() {
			public void run() {
				try {
					progressDialog.dismiss();
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * Builds the JSON body posted for verification: app and device details, locale, the hub uid
	 * and the library version. Types 1 and 2 also add the transaction and signature. An exception
	 * while filling it is printed, and the partly filled object is still returned.
	 */
	final String strPostDataBuilder(int type, String transaction, String signature) {
		
		JSONObject jsonObjectPostData = new JSONObject();
		String appversion = "";
		
		try {
			// If the package lookup fails, appversion stays the empty string.
			PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
			appversion = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		TelephonyManager telManager = (TelephonyManager)activity.getSystemService(Context.TELEPHONY_SERVICE);
		String mdn = telManager.getLine1Number();
		String mac = GetMACAddress();
				
		try {
			jsonObjectPostData.put("market", "google");
			jsonObjectPostData.put("appid", appid);
			jsonObjectPostData.put("appversion", appversion);
			jsonObjectPostData.put("device", Build.MODEL);
			jsonObjectPostData.put("udid", GetUDID());
			jsonObjectPostData.put("osversion", Build.VERSION.RELEASE);
			jsonObjectPostData.put("country", activity.getResources().getConfiguration().locale.getCountry().toUpperCase());
			jsonObjectPostData.put("language", activity.getResources().getConfiguration().locale.getLanguage().toUpperCase());
			
			// The mac and mdn keys are left out entirely when their values are null, rather than
			// sent empty.
			if (mac != null)
				jsonObjectPostData.put("mac", mac);
			if (mdn != null)
				jsonObjectPostData.put("mdn", mdn);
			
			jsonObjectPostData.put("androidid", Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID));
			jsonObjectPostData.put("uid", hubuid);
			jsonObjectPostData.put("libver", VERSION);
			
			switch(type) {
			case 1: 
			case 2:
				jsonObjectPostData.put("transaction", transaction);
				jsonObjectPostData.put("signature", signature);
				break;
			default: break;
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		LogI("jsonObjectPostData : "+jsonObjectPostData.toString());
		
		return jsonObjectPostData.toString();
	}
}

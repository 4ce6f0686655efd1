/*
 * Wraps the Chartboost SDK's shared instance to cache and show interstitial ads. A delegate
 * registered at construction turns each SDK event into an integer result code. callback() routes
 * that code to a Java notifier on the UI thread when one is set, and otherwise to a native method.
 * The host must call install before loadInterstitial, and loadInterstitial before
 * showInterstitial, because showing needs the load flag. Activity pause and resume only flip a
 * flag that setEnable reads to pick which code it reports.
 */
package com.daldavel.cpi.chartboost;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.view.View;

import com.chartboost.sdk.ChartBoost;
import com.chartboost.sdk.ChartBoostDelegate;
import com.daldavel.module.AppStateAdapter;
import com.daldavel.module.Modulable;
import com.daldavel.module.util.Logger;
import com.daldavel.module.util.LoggerGroup;

public class ChartBoostManager extends AppStateAdapter implements ChartBoostManagerCallback, Modulable, Constants {
	private final Logger logger;

	private Activity mainActivity;
	private GLSurfaceView glView;

	/**
	 * Set only by the single-argument constructor; it keeps initilize from calling the native
	 * initializer.
	 */
	private boolean isUnityPlugin = false;
	/**
	 * Chooses between codes 1 and 2 when setEnable(false) reports a cancel.
	 */
	private boolean isActivityPause = false;
	private boolean isEnable = true;
	private boolean isInstall = false;
	/**
	 * Set when a cache request runs on the UI thread and cleared by showInterstitial. Without it a
	 * show only logs a hint.
	 */
	private boolean isLoad = false;
	private ChartBoostManagerNotifier cbNotifier = null;
	
	ChartBoost cb = null;

	/**
	 * Unity entry point: there is no GL view or notifier, so callbacks go to
	 * nativeChartboostCallback until setNotifier supplies a notifier.
	 */
	public ChartBoostManager(Activity activity) {
		isUnityPlugin = true;
		logger = LoggerGroup.createLogger(TAG, activity);
		initilize(activity, null, null);
	}

	public ChartBoostManager(Activity activity, GLSurfaceView glView) {
		logger = LoggerGroup.createLogger(TAG, activity);
		initilize(activity, glView, null);
	}

	public ChartBoostManager(Activity activity, GLSurfaceView glView, ChartBoostManagerNotifier notifier) {
		logger = LoggerGroup.createLogger(TAG, activity);
		initilize(activity, glView, notifier);
	}

	private void initilize(Activity activity, GLSurfaceView glView, ChartBoostManagerNotifier notifier) {
		mainActivity = activity;
		this.glView = glView;
		
		cb = ChartBoost.getSharedChartBoost(mainActivity);
		
		// Both should-methods return true so the SDK goes on to request and display. Each event
		// passes the code that its log line labels (for example 3 for CB_LOAD_SUCCESS);
		// didDismissInterstitial sends nothing.
		cb.setDelegate(new ChartBoostDelegate() {
			@Override
			public boolean shouldRequestInterstitial() {
				logger.d(TAG, "shouldRequestInterstitial. callback: CB_REQUEST");
				callback(0);
				return true;
			}
			
			@Override
			public boolean shouldDisplayInterstitial(View interstitialView) {
				logger.d(TAG, "shouldDisplayInterstitial. Show dialog! callback: " +
						"CB_LOAD_SUCCESS");
				callback(3);
				return true;
			}
			
			@Override
			public void didFailToLoadInterstitial() {
				logger.i(TAG, "didFailToLoadInterstitial. callback: CB_LOAD_FAILED");
				callback(4);
			}
			
			@Override
			public void didDismissInterstitial(View interstitialView) {
				logger.d(TAG, "didDismissInterstitial");
			}
			
			@Override
			public void didCloseInterstitial(View interstitialView) {
				logger.d(TAG, "didCloseInterstitial. Click close button. callback: " +
						"CB_CLOSE");
				callback(5);
			}
			
			@Override
			public void didClickInterstitial(View interstitialView) {
				logger.d(TAG, "didClickInterstitial. Click interstitial. callback: " +
						"CB_CLICK");
				callback(6);
			}
		});
		
		setNotifier(notifier);
		
		// With a notifier, or in Unity mode, nothing native is initialized. Without either, a
		// non-null glView triggers the native initializer. With neither, no initializer runs, yet
		// callbacks still go native because the notifier is null.
		if(cbNotifier != null || isUnityPlugin) {
			logger.d(TAG, "Android SDK mode!");
		} else if(glView != null) {
			logger.d(TAG, "NDK mode. Call native initialize.");
			nativeChartboostInitialize();
		}
	}
	
	/**
	 * Can be called at any time; passing null sends later callbacks to the native method instead
	 * of Java.
	 */
	public void setNotifier(ChartBoostManagerNotifier notifier) {
		cbNotifier = notifier;
		if(notifier != null) {
			logger.d(TAG, "Success! Set notifier.");
		} else {
			logger.d(TAG, "Error! Notifier is null.");
		}
	}

	public void setLog(boolean isLog) {
		setLogged(isLog);
		logger.d(TAG, "Module v"+ getVersion());
	}
	
	@Override
	public void setAppIdForIdentity(String appid) {
	}

	/**
	 * The app id, signature and install call are posted to the UI thread. isInstall becomes true
	 * only once that Runnable has run, not when this method returns.
	 */
	public void install(final String appId, final String appSignature) {
		logger.i(TAG, "install! appId: "+appId);
		
		mainActivity.runOnUiThread(new Runnable() {
			public void run() {
				cb.setAppId(appId);
				cb.setAppSignature(appSignature);
				cb.install();
				isInstall = true;
			}
		});
	}

	/**
	 * Disabling reports code 1 while the activity is running, or code 2 (logged as
	 * CB_CANCEL_FAILED) while it is paused. Enabling reports nothing.
	 */
	public void setEnable(boolean isEnable) {
		this.isEnable = isEnable;
		if(!this.isEnable) {
			if(!isActivityPause) {
				callback(1);
			} else {
				logger.d(TAG, "Cancle failed. Already Show! callback : CB_CANCEL_FAILED");
				callback(2);
			}
		} else {
			logger.d(TAG, "Enable state.");
		}
	}

	/**
	 * isLoad is set inside the posted Runnable, so a showInterstitial from another thread right
	 * after this call can still see it false. When disabled, code 1 is reported at once and
	 * nothing is cached.
	 */
	public void loadInterstitial() {
		if(!isEnable) {
			logger.d(TAG, "Disable state. callback: CB_LOAD_FAILED");
			callback(1);
			return;
		}
		
		mainActivity.runOnUiThread(new Runnable() {
			public void run() {
				isLoad = true;
				cb.cacheInterstitial();
			}
		});
	}

	/**
	 * Unlike load, the show call runs on the calling thread. Clearing isLoad first means every
	 * successful load allows exactly one show.
	 */
	public void showInterstitial() {
		if(!isEnable) {
			callback(1);
			return;
		}
		
		if(isLoad) {
			isLoad = false;
			cb.showInterstitial();
		} else {
			logger.i(TAG, "Please loadInterstitial!");
		}		
	}

	public void pause() {
		logger.d(TAG, "pause()");
		isActivityPause = true;
	}
	
	public void resume() {
		logger.d(TAG, "resume()");
		isActivityPause = false;
		
		// The returned instance is discarded; the call only fetches the shared instance again with
		// mainActivity.
		ChartBoost.getSharedChartBoost(mainActivity);
	}
	
	public void destroy() {
	}

	/**
	 * The notifier's presence alone decides the route, so Unity mode without a notifier also ends
	 * up native.
	 */
	private void callback(int i) {
		if(cbNotifier != null) {
			callbackForJava(i);
		} else {
			nativeChartboostCallback(i);
		}
	}
	
	private void callbackForJava(final int i) {
		// The notifier is read when the event is queued, so a later setNotifier(null) before the
		// Runnable runs still delivers it.
		final ChartBoostManagerNotifier notifier = cbNotifier;
		mainActivity.runOnUiThread(new Runnable() {
			public void run() {
				notifier.onChartboostResultInUi(i);
			}
		});
	}
	
	/**
	 * These need a loaded native library that registers them; otherwise Java throws
	 * UnsatisfiedLinkError when they are first called.
	 */
	public native void nativeChartboostInitialize();	
	public native void nativeChartboostCallback(int resultType); 

	@Override
	public String[] getPermission() {
		return PERMISSION;
	}
	
	@Override
	public String getVersion() {
		return Version;
	}
	
	@Override
	public String getName() {
		return TAG;
	}
	
	@Override
	public void setLogged(boolean isLogged) {
		logger.setLogged(isLogged);
		logger.d(TAG, "Enable Logging");
	}
	
	/**
	 * The app-state hooks forward to pause and resume, so the host does not have to call those
	 * directly.
	 */
	@Override
	public void onActivityPaused() {
		pause();
	}
	
	@Override
	public void onActivityResumed() {
		resume();
	}
}

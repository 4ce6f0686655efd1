package com.chartboost.sdk;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad SDK, not the SDK itself: only the members ChartBoostManager calls. Caching
 * before install fails; caching asks the delegate whether to request; showing puts a plain ad
 * view on the activity, whose ad area and close button a person clicks.
 */
public class ChartBoost {
	private static ChartBoost shared;

	private final Activity activity;
	private ChartBoostDelegate delegate;
	private boolean isInstalled = false;

	private ChartBoost(Activity activity) {
		this.activity = activity;
	}

	/** One instance per activity: a new activity starts a new session. */
	public static ChartBoost getSharedChartBoost(Activity activity) {
		if(shared == null || shared.activity != activity) {
			shared = new ChartBoost(activity);
		}
		return shared;
	}

	public void setDelegate(ChartBoostDelegate delegate) {
		this.delegate = delegate;
	}

	/**
	 * The app id and signature are dropped in this stub; the real SDK needs them for its ad
	 * requests.
	 */
	public void setAppId(String appId) {
	}

	public void setAppSignature(String appSignature) {
	}

	public void install() {
		isInstalled = true;
	}

	public void cacheInterstitial() {
		if(!isInstalled) {
			delegate.didFailToLoadInterstitial();
		} else {
			delegate.shouldRequestInterstitial();
		}
	}

	public void showInterstitial() {
		if(!isInstalled) {
			delegate.didFailToLoadInterstitial();
			return;
		}
		final LinearLayout ad = new LinearLayout(activity);
		ad.setOrientation(LinearLayout.VERTICAL);
		ad.setBackgroundColor(Color.DKGRAY);
		View.OnClickListener person = new View.OnClickListener() {
			public void onClick(View v) {
				if("Close".equals(v.getTag())) {
					delegate.didCloseInterstitial(ad);
				} else {
					delegate.didClickInterstitial(ad);
				}
				((ViewGroup) ad.getParent()).removeView(ad);
				delegate.didDismissInterstitial(ad);
			}
		};
		ad.addView(button("Ad", person));
		ad.addView(button("Close", person));
		if(delegate.shouldDisplayInterstitial(ad)) {
			activity.addContentView(ad, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
		}
	}

	/** A button with its word as its tag, for a person (or a test) to find and click. */
	private Button button(String word, View.OnClickListener listener) {
		Button button = new Button(activity);
		button.setText(word);
		button.setTag(word);
		button.setOnClickListener(listener);
		return button;
	}
}

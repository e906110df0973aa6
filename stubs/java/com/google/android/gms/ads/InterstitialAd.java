/*
 * Stand-in for the Google Mobile Ads SDK's InterstitialAd (an ad service that can't run here).
 * A shown ad covers the app in AdActivity until its close button is pressed.
 */
package com.google.android.gms.ads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class InterstitialAd {
	/** The ad that AdActivity shows */
	static InterstitialAd sShowing = null;

	private final Context mContext;
	private AdListener mListener = null;
	private boolean mLoaded = false;

	public InterstitialAd(Context context) {
		mContext = context;
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void setAdListener(AdListener listener) {
		mListener = listener;
	}

	public void loadAd(AdRequest request) {
		request.deliver(mContext, mListener, new Runnable() {
			public void run() {
				mLoaded = true;
			}
		});
	}

	public boolean isLoaded() {
		return mLoaded;
	}

	public void show() {
		if (!mLoaded) return;
		mLoaded = false;
		sShowing = this;
		Intent intent = new Intent(mContext, AdActivity.class);
		if (!(mContext instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		mContext.startActivity(intent);
	}

	void onOpened() {
		if (mListener != null) mListener.onAdOpened();
	}

	void onClosed() {
		if (mListener != null) mListener.onAdClosed();
	}
}

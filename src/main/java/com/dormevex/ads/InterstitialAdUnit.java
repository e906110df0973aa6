/*
 * Wraps one InterstitialAd. loadAd builds its request through BannerAdUnit.buildRequest, showAd
 * shows the ad only when it has loaded, and the listener passes load, failure and open events to
 * the Callback. mShow is true from showAd until the ad closes. The no-argument constructor leaves
 * mAd null, so loadAd does nothing and isLoaded and showAd return false.
 */
package com.dormevex.ads;

import android.app.Activity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;

/**
 * The full-screen ad. Made without an id, for a platform without ads, it loads and shows nothing.
 */
public class InterstitialAdUnit {
    public interface Callback {
        void onAdLoaded(InterstitialAdUnit adUnit);
        void onAdFailedToLoad(InterstitialAdUnit adUnit, int reasonCode);
        void onAdShown(InterstitialAdUnit adUnit);
        String[] getTestDevices();
    }

    private InterstitialAd mAd = null;
    private Callback mCallback = null;
    /** 表示してから閉じるまでtrue */
    private boolean mShow = false;

    public InterstitialAdUnit() {
    }

    /**
     * The callback is called without a null check by the listener and by loadAd.
     */
    public InterstitialAdUnit(String unitId, Activity activity, Callback callback) {
        mCallback = callback;
        mAd = new InterstitialAd(activity);
        mAd.setAdUnitId(unitId);
        mAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                mCallback.onAdLoaded(InterstitialAdUnit.this);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                mCallback.onAdFailedToLoad(InterstitialAdUnit.this, errorCode);
            }

            @Override
            public void onAdOpened() {
                mCallback.onAdShown(InterstitialAdUnit.this);
            }

            @Override
            public void onAdClosed() {
                mShow = false;
            }
        });
    }

    public void loadAd(boolean personalized) {
        if (mAd == null) { return; }
        // The callback is asked for its test devices again on every load.
        mAd.loadAd(BannerAdUnit.buildRequest(mCallback.getTestDevices(), personalized));
    }

    public boolean isLoaded() {
        return mAd != null && mAd.isLoaded();
    }

    public boolean showAd() {
        // With nothing loaded it returns false and leaves mShow unchanged.
        if (!isLoaded()) { return false; }
        // Set before show(), so getShow already reads true when the ad opens.
        mShow = true;
        mAd.show();
        return true;
    }

    public boolean getShow() {
        return mShow;
    }
}

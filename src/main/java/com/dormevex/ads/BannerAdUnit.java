/*
 * Wraps one AdMob AdView and the frame that holds it. The listener set in the constructor records
 * a successful load and passes load results to the Callback, and getShow reports that record. The
 * no-argument constructor leaves every field null, so loadAd, pause, resume, destroy's view call
 * and setVisibility do nothing and getShow stays false. buildRequest is also used by the
 * interstitial and native units, so request settings for all three ad kinds live here.
 */
package com.dormevex.ads;

import android.os.Bundle;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

/**
 * One banner in its frame. Made without a view, for a platform without ads, it loads and shows
 * nothing.
 */
public class BannerAdUnit {
    public interface Callback {
        void onAdLoaded(BannerAdUnit adUnit);
        void onAdFailedToLoad(BannerAdUnit adUnit, int errorCode);
        String[] getTestDevices();
    }

    private AdView mAdView = null;
    private AdFrameLayout mFrame = null;
    private Callback mCallback = null;
    /**
     * Set by the listener on a successful load and cleared only by destroy; a later failed load
     * leaves it true.
     */
    private boolean mLoaded = false;

    public BannerAdUnit() {
    }

    public BannerAdUnit(AdView adView, AdFrameLayout frame, Callback callback) {
        mAdView = adView;
        mFrame = frame;
        mCallback = callback;
        // The listener calls mCallback without a null check, so a unit built with a view needs a
        // non-null callback.
        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                mLoaded = true;
                mCallback.onAdLoaded(BannerAdUnit.this);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                mCallback.onAdFailedToLoad(BannerAdUnit.this, errorCode);
            }
        });
    }

    /**
     * The request of every unit: the callback's test devices, and non-personalized ads unless
     * personalized.
     */
    static AdRequest buildRequest(String[] testDevices, boolean personalized) {
        AdRequest.Builder builder = new AdRequest.Builder();
        // testDevices must not be null; an empty array adds no test device.
        for (String device : testDevices) {
            builder.addTestDevice(device);
        }
        if (!personalized) {
            // The AdMob network extra "npa" set to "1" asks for non-personalized ads.
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        }
        return builder.build();
    }

    public void setVisibility(int visibility) {
        if (mFrame != null) {
            mFrame.setVisibility(visibility);
        }
    }

    public boolean getShow() {
        return mLoaded;
    }

    public void loadAd(boolean personalized) {
        if (mAdView == null) { return; }
        // The callback is asked for its test devices again on every load.
        mAdView.loadAd(buildRequest(mCallback.getTestDevices(), personalized));
    }

    public void pause() {
        if (mAdView != null) {
            mAdView.pause();
        }
    }

    public void resume() {
        if (mAdView != null) {
            mAdView.resume();
        }
    }

    public void destroy() {
        if (mAdView != null) {
            mAdView.destroy();
        }
        // Cleared even without a view, so getShow reads false after destroy.
        mLoaded = false;
    }
}

/*
 * Loads native ads through an AdLoader and holds at most one ad that has not yet been handed out.
 * onNativeAdLoaded destroys any ad still held and keeps the new one, while the AdListener tells
 * the Callback about success or failure. getAdContent moves the held ad into a new AdContent,
 * which shows the headline in a TextView, and clears the field; from then on the unit's destroy no
 * longer reaches that ad and the holder of the AdContent must destroy it. The unit needs an
 * activity and a unit id.
 */
package com.dormevex.ads;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.dormevex.johngbclite.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.nativead.NativeAd;

/**
 * The native ad. A loaded ad is handed out once by getAdContent; its holder destroys it.
 */
public class NativeAdUnit {
    public interface Callback {
        void onAdLoaded(NativeAdUnit adUnit);
        void onAdFailedToLoad(NativeAdUnit adUnit, int errorCode);
        String[] getTestDevices();
    }

    /** One loaded ad and its view */
    public class AdContent {
        private final NativeAd mAd;
        private final TextView mView;

        /**
         * Uses the outer unit's activity for the view and its resources. The minimum height is 50
         * dp in pixels, truncated: at density 2.75 it is 137.
         */
        AdContent(NativeAd ad) {
            mAd = ad;
            mView = new TextView(mActivity);
            mView.setText(ad.getHeadline());
            mView.setTextColor(Color.WHITE);
            mView.setBackgroundColor(mActivity.getResources().getColor(R.color.ad_placeholder, null));
            mView.setGravity(Gravity.CENTER);
            mView.setMinHeight((int) (50 * mActivity.getResources().getDisplayMetrics().density));
        }

        public View getView() {
            return mView;
        }

        public void destroy() {
            mAd.destroy();
        }
    }

    private final Activity mActivity;
    private final AdLoader mAdLoader;
    private final Callback mCallback;
    private NativeAd mAd = null;

    public NativeAdUnit(String unitId, Activity activity, Callback callback) {
        mActivity = activity;
        mCallback = callback;
        mAdLoader = new AdLoader.Builder(activity, unitId)
                .forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                    @Override
                    public void onNativeAdLoaded(NativeAd nativeAd) {
                        // Destroys an ad that was never fetched before it is replaced, so it is
                        // not left without a destroy call.
                        destroy();
                        mAd = nativeAd;
                    }
                })
                .withAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        mCallback.onAdLoaded(NativeAdUnit.this);
                    }

                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        mCallback.onAdFailedToLoad(NativeAdUnit.this, errorCode);
                    }
                })
                .build();
    }

    public void loadAd(boolean personalized) {
        // Each call starts a new load, and its result replaces whatever ad is held.
        mAdLoader.loadAd(BannerAdUnit.buildRequest(mCallback.getTestDevices(), personalized));
    }

    /** The loaded ad, or null; the caller destroys it */
    public AdContent getAdContent() {
        // Returns null both before any load and once the held ad has been handed out.
        if (mAd == null) { return null; }
        AdContent content = new AdContent(mAd);
        // Cleared so a second call returns null and the unit's destroy does not destroy an ad the
        // caller now owns.
        mAd = null;
        return content;
    }

    public void destroy() {
        // Destroys only the ad still held; AdContent objects already handed out are not affected.
        if (mAd != null) {
            mAd.destroy();
            mAd = null;
        }
    }
}

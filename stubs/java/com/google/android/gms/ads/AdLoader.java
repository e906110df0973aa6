/* Stand-in for the Google Mobile Ads SDK's native AdLoader (an ad service that can't run here). */
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.nativead.NativeAd;

public class AdLoader {
	private final Builder mBuilder;

	private AdLoader(Builder builder) {
		mBuilder = builder;
	}

	public void loadAd(AdRequest request) {
		request.deliver(mBuilder.mContext, mBuilder.mAdListener, new Runnable() {
			public void run() {
				if (mBuilder.mNativeListener != null) {
					mBuilder.mNativeListener.onNativeAdLoaded(new NativeAd("Ad"));
				}
			}
		});
	}

	public static class Builder {
		private final Context mContext;
		private NativeAd.OnNativeAdLoadedListener mNativeListener = null;
		private AdListener mAdListener = null;

		/**
		 * The ad unit ID is ignored in this stub, unlike the Google Mobile Ads SDK, which loads
		 * ads for that unit.
		 */
		public Builder(Context context, String adUnitId) {
			mContext = context;
		}

		public Builder forNativeAd(NativeAd.OnNativeAdLoadedListener listener) {
			mNativeListener = listener;
			return this;
		}

		public Builder withAdListener(AdListener listener) {
			mAdListener = listener;
			return this;
		}

		public AdLoader build() {
			return new AdLoader(this);
		}
	}
}

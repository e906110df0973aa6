/* Stand-in for the Google Mobile Ads SDK's NativeAd (an ad service that can't run here). */
package com.google.android.gms.ads.nativead;

public class NativeAd {
	private final String mHeadline;

	public NativeAd(String headline) {
		mHeadline = headline;
	}

	public String getHeadline() {
		return mHeadline;
	}

	public void destroy() {
	}

	public interface OnNativeAdLoadedListener {
		void onNativeAdLoaded(NativeAd nativeAd);
	}
}

/* Stand-in for the Google Mobile Ads SDK (an ad service that can't run here): its start call. */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class MobileAds {
	public static void initialize(Context context, String applicationCode) {
		Log.i("Ads", "MobileAds initialized for " + applicationCode);
	}
}

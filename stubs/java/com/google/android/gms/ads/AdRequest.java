/*
 * Stand-in for the Google Mobile Ads SDK's AdRequest (an ad service that can't run here).
 * A request loads when the device has a connected network, else fails with a network error.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class AdRequest {
	public static final int ERROR_CODE_NETWORK_ERROR = 2;

	final List<String> mTestDevices;
	final Bundle mExtras;

	private AdRequest(Builder builder) {
		mTestDevices = builder.mTestDevices;
		mExtras = builder.mExtras;
	}

	/** Answers the request on the main thread: onLoaded then onAdLoaded, or a network error. */
	void deliver(Context context, final AdListener listener, final Runnable onLoaded) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		final boolean connected = ni != null && ni.isConnected();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (connected) {
					onLoaded.run();
					if (listener != null) listener.onAdLoaded();
				} else if (listener != null) {
					listener.onAdFailedToLoad(ERROR_CODE_NETWORK_ERROR);
				}
			}
		});
	}

	public static class Builder {
		private final List<String> mTestDevices = new ArrayList<>();
		private final Bundle mExtras = new Bundle();

		public Builder addTestDevice(String deviceId) {
			mTestDevices.add(deviceId);
			return this;
		}

		public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle extras) {
			mExtras.putAll(extras);
			return this;
		}

		public AdRequest build() {
			return new AdRequest(this);
		}
	}
}

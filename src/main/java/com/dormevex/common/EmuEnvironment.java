/*
 * Static checks on the running device: whether its API level reaches two thresholds, and whether
 * ads may be shown.
 */
package com.dormevex.common;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * 動作環境の判定
 */
public class EmuEnvironment {
	public static boolean isHoneycombOrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}

	public static boolean isKitkatOrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
	}

	/** TV(leanback)では広告を出さない */
	public static boolean isAdSupportedPlatform( Context context ) {
		// Returns false on any device that reports the leanback feature and true otherwise.
		return !context.getPackageManager().hasSystemFeature( PackageManager.FEATURE_LEANBACK );
	}
}

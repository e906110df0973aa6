/*
 * Stand-in for the Google Mobile Ads SDK's AdActivity (an ad service that can't run here):
 * the interstitial "Ad" on a solid box, with a close button.
 */
package com.google.android.gms.ads;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AdActivity extends Activity {
	private InterstitialAd mAd = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FrameLayout root = new FrameLayout(this);
		TextView text = new TextView(this);
		text.setText("Ad");
		text.setTextSize(48);
		text.setTextColor(0xFFFFFFFF);
		text.setBackgroundColor(0xFF2E7D32);
		text.setGravity(Gravity.CENTER);
		root.addView(text);
		Button close = new Button(this);
		close.setText("Close");
		close.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		root.addView(close, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
		setContentView(root);
		mAd = InterstitialAd.sShowing;
		InterstitialAd.sShowing = null;
		if (mAd != null) mAd.onOpened();
	}

	@Override
	protected void onDestroy() {
		if (mAd != null) mAd.onClosed();
		super.onDestroy();
	}
}

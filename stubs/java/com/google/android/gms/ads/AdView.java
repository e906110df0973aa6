/*
 * Stand-in for the Google Mobile Ads SDK's banner AdView (an ad service that can't run here).
 * A loaded banner shows as a plain placeholder: the word "Ad" on a solid box.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AdView extends FrameLayout {
	private AdListener mListener = null;
	private boolean mDestroyed = false;

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAdListener(AdListener listener) {
		mListener = listener;
	}

	public void loadAd(AdRequest request) {
		request.deliver(getContext(), mListener, new Runnable() {
			public void run() {
				if (mDestroyed || getChildCount() > 0) return;
				TextView text = new TextView(getContext());
				text.setText("Ad");
				text.setTextColor(Color.WHITE);
				text.setBackgroundColor(0xFF2E7D32);
				text.setGravity(Gravity.CENTER);
				addView(text, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			}
		});
	}

	public void pause() {
	}

	public void resume() {
	}

	public void destroy() {
		mDestroyed = true;
		removeAllViews();
	}
}

/*
 * Stand-in for the MOGA controller SDK's Controller (com.bda.controller), a game controller that
 * can't be had here. There is no device: what a connected controller sends reaches this class
 * through onDeviceEvent, which a test or a try calls in the device's place.
 */
package com.bda.controller;

import android.content.Context;
import android.os.Handler;
import android.util.SparseIntArray;

public class Controller {
	private final SparseIntArray mKeys = new SparseIntArray();
	private ControllerListener mListener = null;
	private Handler mHandler = null;
	private static Controller sInstance = null;

	public static synchronized Controller getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new Controller();
		}
		return sInstance;
	}

	public boolean init() {
		return true;
	}

	public void setListener(ControllerListener listener, Handler handler) {
		mListener = listener;
		mHandler = handler;
	}

	public void exit() {
		mListener = null;
		mHandler = null;
		synchronized (mKeys) {
			mKeys.clear();
		}
	}

	public void onPause() {
	}

	public void onResume() {
	}

	/** ACTION_DOWN while the button is held, else ACTION_UP */
	public int getKeyCode(int keyCode) {
		synchronized (mKeys) {
			return mKeys.get(keyCode, KeyEvent.ACTION_UP);
		}
	}

	/** What the device sends: a KeyEvent, MotionEvent or StateEvent. */
	public void onDeviceEvent(final Object event) {
		if (event instanceof KeyEvent) {
			KeyEvent key = (KeyEvent) event;
			synchronized (mKeys) {
				mKeys.put(key.getKeyCode(), key.getAction());
			}
		}
		final ControllerListener listener = mListener;
		if (listener == null) {
			return;
		}
		Runnable dispatch = new Runnable() {
			public void run() {
				if (event instanceof KeyEvent) {
					listener.onKeyEvent((KeyEvent) event);
				} else if (event instanceof MotionEvent) {
					listener.onMotionEvent((MotionEvent) event);
				} else if (event instanceof StateEvent) {
					listener.onStateEvent((StateEvent) event);
				}
			}
		};
		if (mHandler != null) {
			mHandler.post(dispatch);
		} else {
			dispatch.run();
		}
	}
}

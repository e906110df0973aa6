/*
 * Bridges a MOGA game controller to the GBC engine's input. init obtains the Controller and
 * registers this object as its listener, and the pause, resume and uninit calls are forwarded to
 * it. Connection state events update mConnected and post MOGA_CONNECTED or MOGA_DISCONNECTED to
 * the handler only when that state changes. getKeyState is polled to build an engine button
 * bitmask from the keys currently held. setTurbo makes a held A or B alternate between pressed and
 * released on successive polls.
 */
package com.dormevex.common;

import android.content.Context;
import android.os.Build;
import android.os.Handler;

import com.bda.controller.Controller;
import com.bda.controller.ControllerListener;
import com.bda.controller.KeyEvent;
import com.bda.controller.MotionEvent;
import com.bda.controller.StateEvent;
import com.dormevex.engine.GbcEngine;

public class MogaKeyPad implements ControllerListener {
	// Message for Moga
	public static final int MOGA_CONNECTED = 20000;
	/**
	 * These are sent as the what code of empty messages to the handler given to init.
	 */
	public static final int MOGA_DISCONNECTED = 20001;

	// Message Handler
	private Handler mHandler = null;
	// Moga Controller
	private Controller mController = null;
	// Moga Connect Status
	private boolean mConnected = false;

	// Flags for Turbo
	boolean mTurboA = false;
	boolean mTurboB = false;
	/**
	 * Toggled on each connected poll and shared by both turbo buttons, so turbo A and turbo B
	 * pulse in the same phase.
	 */
	boolean mTurboFlag = false;

	/**
	 * Initialize
	 * 
	 * @param context
	 * @param handler
	 */
	public void init(Context context, Handler handler) {
		// Below SDK 9 mController stays null, so every other method does nothing and getKeyState
		// returns 0.
		if (Build.VERSION.SDK_INT >= 9) {
			mController = Controller.getInstance(context);

			if (mController != null) {
				// The handler is stored only when a controller was obtained, so a handler passed
				// to a failed init receives no messages.
				mHandler = handler;
				mController.init();
				mController.setListener(this, null);
			}
		}
	}

	/**
	 * Uninitialize
	 */
	public void uninit() {
		if (mController != null) {
			mController.exit();
			// Clearing the reference makes the later lifecycle calls and getKeyState no-ops until
			// init runs again.
			mController = null;
		}
	}

	/**
	 * Called when pause
	 */
	public void onPause() {
		if (mController != null) {
			mController.onPause();
		}
	}

	/**
	 * Called when resume
	 */
	public void onResume() {
		if (mController != null) {
			mController.onResume();
		}
	}

	// from ControllerListener
	@Override
	public void onKeyEvent(KeyEvent event) {
	}

	// from ControllerListener
	@Override
	public void onMotionEvent(MotionEvent event) {
	}

	// from ControllerListener
	@Override
	public void onStateEvent(StateEvent event) {
		if (event.getState() == StateEvent.STATE_CONNECTION) {
			// device connection event
			switch (event.getAction()) {
				case StateEvent.ACTION_CONNECTED:
					// connected
					if (!mConnected) {
						if (mHandler != null) {
							mHandler.sendEmptyMessage(MOGA_CONNECTED);
						}
					}
					mConnected = true;
					break;
				case StateEvent.ACTION_DISCONNECTED:
					// disconnected
					if (mConnected) {
						if (mHandler != null) {
							mHandler.sendEmptyMessage(MOGA_DISCONNECTED);
						}
					}
					mConnected = false;
					break;
			}
		}
	}

	/**
	 * Get Moga key state
	 * 
	 * @return key state
	 */
	public int getKeyState() {
		int key = 0;

		if (mController != null && mConnected) {
			// keyState starts at 0, so each else branch clearing a bit has no effect and each bit
			// comes only from its set branch.
			int keyState = 0;

			// Controller A sets the engine's B bit and controller B sets the engine's A bit.
			if (mController.getKeyCode(KeyEvent.KEYCODE_BUTTON_A) ==
				KeyEvent.ACTION_DOWN) {
				keyState |= GbcEngine.GBC_BUTTON_PRESS_B;
			}
			else {
				keyState &= ~GbcEngine.GBC_BUTTON_PRESS_B;
			}

			if (mController.getKeyCode(KeyEvent.KEYCODE_BUTTON_B) ==
				KeyEvent.ACTION_DOWN) {
				keyState |= GbcEngine.GBC_BUTTON_PRESS_A;
			}
			else {
				keyState &= ~GbcEngine.GBC_BUTTON_PRESS_A;
			}

			if (mController.getKeyCode(KeyEvent.KEYCODE_BUTTON_L1) ==
				KeyEvent.ACTION_DOWN) {
				// L1, R1, Y and X set raw bit values rather than named engine constants, and these
				// are passed through unchanged.
				keyState |= 0x0040000;
			}
			else {
				keyState &= ~0x0040000;
			}

			if (mController.getKeyCode(KeyEvent.KEYCODE_BUTTON_R1) ==
				KeyEvent.ACTION_DOWN) {
				keyState |= 0x0080000;
			}
			else {
				keyState &= ~0x0080000;
			}

			if (mController.getKeyCode(KeyEvent.KEYCODE_BUTTON_Y) ==
				KeyEvent.ACTION_DOWN) {
				keyState |= 0x1000;
			}
			else {
				keyState &= ~0x1000;
			}

			if (mController.getKeyCode(KeyEvent.KEYCODE_BUTTON_X) ==
				KeyEvent.ACTION_DOWN) {
				keyState |= 0x2000;
			}
			else {
				keyState &= ~0x2000;
			}

			if (mController.getKeyCode(KeyEvent.KEYCODE_BUTTON_SELECT) ==
				KeyEvent.ACTION_DOWN) {
				keyState |= GbcEngine.GBC_BUTTON_PRESS_SELECT;
			}
			else {
				keyState &= ~GbcEngine.GBC_BUTTON_PRESS_SELECT;
			}

			if ((mController.getKeyCode(KeyEvent.KEYCODE_BUTTON_START) ==
				KeyEvent.ACTION_DOWN)) {
				keyState |= GbcEngine.GBC_BUTTON_PRESS_START;
			}
			else {
				keyState &= ~GbcEngine.GBC_BUTTON_PRESS_START;
			}

			if (mController.getKeyCode(KeyEvent.KEYCODE_DPAD_UP) ==
				KeyEvent.ACTION_DOWN) {
				keyState |= GbcEngine.GBC_BUTTON_PRESS_UP;
			}
			else {
				keyState &= ~GbcEngine.GBC_BUTTON_PRESS_UP;
			}

			if (mController.getKeyCode(KeyEvent.KEYCODE_DPAD_DOWN) ==
				KeyEvent.ACTION_DOWN) {
				keyState |= GbcEngine.GBC_BUTTON_PRESS_DOWN;
			}
			else {
				keyState &= ~GbcEngine.GBC_BUTTON_PRESS_DOWN;
			}

			if (mController.getKeyCode(KeyEvent.KEYCODE_DPAD_LEFT) ==
				KeyEvent.ACTION_DOWN) {
				keyState |= GbcEngine.GBC_BUTTON_PRESS_LEFT;
			}
			else {
				keyState &= ~GbcEngine.GBC_BUTTON_PRESS_LEFT;
			}

			if (mController.getKeyCode(KeyEvent.KEYCODE_DPAD_RIGHT) ==
				KeyEvent.ACTION_DOWN) {
				keyState |= GbcEngine.GBC_BUTTON_PRESS_RIGHT;
			}
			else {
				keyState &= ~GbcEngine.GBC_BUTTON_PRESS_RIGHT;
			}

			// Turbo edits key while still testing keyState, so the real held state is not lost.
			key = keyState;

			// turbo
			if (mTurboA &&
				(keyState & GbcEngine.GBC_BUTTON_PRESS_A) != 0) {
				// Example with turbo A on and A held: on a poll where the flag is false, A is
				// cleared; on the next poll the flag is true and A is set, so A reads pressed on
				// every other poll.
				if (mTurboFlag) {
					key |= GbcEngine.GBC_BUTTON_PRESS_A;
				}
				else {
					key &= ~GbcEngine.GBC_BUTTON_PRESS_A;
				}
			}

			if (mTurboB &&
				(keyState & GbcEngine.GBC_BUTTON_PRESS_B) != 0) {
				if (mTurboFlag) {
					key |= GbcEngine.GBC_BUTTON_PRESS_B;
				}
				else {
					key &= ~GbcEngine.GBC_BUTTON_PRESS_B;
				}
			}

			// This toggles on every connected poll, even when no turbo button is held.
			mTurboFlag = mTurboFlag ? false : true;
		}

		return key;
	}

	/**
	 * Set turbo button flag
	 * 
	 * @param turboA
	 * @param turboB
	 */
	public void setTurbo(boolean turboA, boolean turboB) {
		// The new settings apply from the next getKeyState call.
		mTurboA = turboA;
		mTurboB = turboB;
	}
}
